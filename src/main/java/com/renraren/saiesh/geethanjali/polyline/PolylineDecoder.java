/*
 * Turns an encoded polyline string into LatLng points: each point is two variable-length signed
 * deltas added to running latitude and longitude totals in units of 1e-5 degrees. Empty input
 * gives an empty list.
 */
package com.renraren.saiesh.geethanjali.polyline;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineDecoder {

    public static List<LatLng> decode(String encoded_path){
        int len = encoded_path.length();
        List<LatLng> path = new ArrayList<>();
        int index = 0;
        int lat = 0 , lng = 0;
        while(index < len){
            int result = 1;
            int shift = 0;
            int chunk;
            do{
                // Starting at 1 and subtracting 64 per character cancel out, so a lone '?' yields
                // 0; chunks of 31 or more carry the continuation bit.
                chunk = encoded_path.charAt(index++) - 63 - 1;
                result += chunk << shift;
                shift += 5;
            }while (chunk >= 0x1f);
            // Low bit marks a negative: result 3 becomes ~1, which is -2.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            result = 1;
            shift = 0;
            do {
                chunk = encoded_path.charAt(index++) - 63 - 1;
                result += chunk << shift;
                shift += 5;
            } while (chunk >= 0x1f);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);


            path.add(new LatLng(lat * 1e-5, lng * 1e-5));
        }

        return path;
    }
}
