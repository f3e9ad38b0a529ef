/*
 * Produces a blurred copy of a bitmap. It shrinks the input to 40% per side, then runs a stack
 * blur of radius 8, first along each row into separate r, g and b arrays, then down each column
 * back into the pixel array. Each channel becomes a weighted average of 17 neighbours with
 * triangular weights 1 through 9 and back to 1, kept current with running sums. The returned
 * bitmap keeps each pixel's alpha.
 */
package com.renraren.saiesh.geethanjali.image;

import android.graphics.Bitmap;
import android.util.Log;

public class ImageBlur
{
    public static Bitmap blur(Bitmap sentBitmap)
    {
        // Each side is rounded separately, so 500x300 becomes 200x120. A 1-pixel side rounds to 0,
        // which createScaledBitmap rejects with an exception.
        Bitmap temp= Bitmap.createScaledBitmap(sentBitmap, Math.round(sentBitmap.getWidth()*0.4f), Math.round(sentBitmap.getHeight()*0.4f), false);
        // Mutable so that setPixels can write into it at the end.
        Bitmap bitmap = temp.copy(temp.getConfig(), true);

        int w = bitmap.getWidth();
        int h =bitmap.getHeight();
        int[] pix = new int[w*h];
        Log.e("pix", w + " " + h + " " + pix.length);
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int wm = w-1;
        int hm = h-1;
        int wh = w*h;
        // 17 is the window size: radius 8 on each side plus the centre.
        int div = 8 + 8 + 1;

        int r[]=new int[wh];
        int g[]=new int[wh];
        int b[]=new int[wh];
        int rsum,gsum,bsum,x,y,i,p,yp,yi,yw;
        int vmin[] = new int[Math.max(w,h)];

        // divsum is 9*9 = 81, the total of the weights, so dv turns a weighted sum into an
        // average. A uniform 200 gives 16200, and dv[16200] is 200. The largest sum, 255*81, stays
        // inside the table.
        int divsum=(div+1)>>1;
        divsum*=divsum;
        int dv[]=new int[256*divsum];
        for (i=0;i<256*divsum;i++) {
            dv[i]=(i/divsum);
        }

        yw=yi=0;


        int[][] stack= new int[div][3];
        int stackpointer;
        int stackstart;
        int[] sir;
        int rbs;
        int r1 = 8 + 1;
        int routsum,goutsum,boutsum;
        int rinsum,ginsum,binsum;

        for (y=0;y<h;y++)
        {
            rinsum=ginsum=binsum=routsum=goutsum=boutsum=rsum=gsum=bsum=0;
            // Primes the row's window with the index clamped to 0..wm, so the first pixel repeats
            // on the left. Pixels at or left of the centre go into the out sums and the others
            // into the in sums.
            for(i=-8;i<=8;i++)
            {
                p= pix[yi+ Math.min(wm, Math.max(i, 0))];
                sir=stack[i+8];
                sir[0]=(p & 0xff0000)>>16;
                sir[1]=(p & 0x00ff00)>>8;
                sir[2]=(p & 0x0000ff);
                rbs=r1-Math.abs(i);
                rsum+=sir[0]*rbs;
                gsum+=sir[1]*rbs;
                bsum+=sir[2]*rbs;
                if (i>0){
                    rinsum+=sir[0];
                    ginsum+=sir[1];
                    binsum+=sir[2];
                }
                else
                {
                    routsum+=sir[0];
                    goutsum+=sir[1];
                    boutsum+=sir[2];
                }
            }
            stackpointer=8;

            for (x=0;x<w;x++) {
                r[yi]=dv[rsum];
                g[yi]=dv[gsum];
                b[yi]=dv[bsum];
                rsum-=routsum;
                gsum-=goutsum;
                bsum-=boutsum;
                // Adding div keeps the index non-negative; this slot holds the pixel leaving the
                // window.
                stackstart=stackpointer-8+div;
                sir=stack[stackstart%div];
                routsum-=sir[0];
                goutsum-=sir[1];
                boutsum-=sir[2];
                // The clamped index of the incoming pixel x+9 is the same for every row, so it is
                // computed on the first row only.
                if(y==0){
                    vmin[x]=Math.min(x+8+1,wm);
                }
                p=pix[yw+vmin[x]];
                sir[0]=(p & 0xff0000)>>16;
                sir[1]=(p & 0x00ff00)>>8;
                sir[2]=(p & 0x0000ff);
                rinsum+=sir[0];
                ginsum+=sir[1];
                binsum+=sir[2];
                rsum+=rinsum;
                gsum+=ginsum;
                bsum+=binsum;
                // After advancing, the new centre moves from the in sums to the out sums, keeping
                // the two halves of the triangle apart.
                stackpointer=(stackpointer+1)%div;
                sir=stack[(stackpointer)%div];
                routsum+=sir[0];
                goutsum+=sir[1];
                boutsum+=sir[2];
                rinsum-=sir[0];
                ginsum-=sir[1];
                binsum-=sir[2];
                yi++;
            }
            yw+=w;
        }
        for (x=0;x<w;x++)
        {
            rinsum=ginsum=binsum=routsum=goutsum=boutsum=rsum=gsum=bsum=0;
            yp=-8*w;
            for(i=-8;i<=8;i++)
            {
                yi=Math.max(0,yp)+x;
                sir=stack[i+8];
                sir[0]=r[yi];
                sir[1]=g[yi];
                sir[2]=b[yi];
                rbs=r1-Math.abs(i);
                rsum+=r[yi]*rbs;
                gsum+=g[yi]*rbs;
                bsum+=b[yi]*rbs;
                if (i>0)
                {
                    rinsum+=sir[0];
                    ginsum+=sir[1];
                    binsum+=sir[2];
                }
                else
                {
                    routsum+=sir[0];
                    goutsum+=sir[1];
                    boutsum+=sir[2];
                }
                // yp stops once it reaches the last row, so bottom windows repeat that row; for h
                // = 3 it stops at 2w.
                if(i<hm)
                {
                    yp+=w;
                }
            }
            yi=x;
            stackpointer=8;
            for (y=0;y<h;y++)
            {
                // Writes the average into the RGB bits and keeps the alpha byte of the scaled
                // pixel.
                pix[yi]=(0xff000000 & pix[yi]) | (dv[rsum]<<16) | (dv[gsum]<<8) | dv[bsum];
                rsum-=routsum;
                gsum-=goutsum;
                bsum-=boutsum;
                stackstart=stackpointer-8+div;
                sir=stack[stackstart%div];
                routsum-=sir[0];
                goutsum-=sir[1];
                boutsum-=sir[2];
                if(x==0){
                    vmin[y]= Math.min(y+r1,hm)*w;
                }
                p=x+vmin[y];
                sir[0]=r[p];
                sir[1]=g[p];
                sir[2]=b[p];
                rinsum+=sir[0];
                ginsum+=sir[1];
                binsum+=sir[2];
                rsum+=rinsum;
                gsum+=ginsum;
                bsum+=binsum;
                stackpointer=(stackpointer+1)%div;
                sir=stack[stackpointer];
                routsum+=sir[0];
                goutsum+=sir[1];
                boutsum+=sir[2];
                rinsum-=sir[0];
                ginsum-=sir[1];
                binsum-=sir[2];
                yi+=w;
            }
        }

        Log.e("pix", w + " " + h + " " + pix.length);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return (bitmap);
    }
}
