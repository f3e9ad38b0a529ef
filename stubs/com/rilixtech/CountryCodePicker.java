// Stand-in for the rilixtech CountryCodePicker: shows the chosen country's calling code
// ("+91", India, unless set otherwise) and, once a number field is registered with
// registerPhoneNumberTextView, gives the full number as that code followed by the digits typed in
// the field, without "+".
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class CountryCodePicker extends TextView {

    private int countryCode = 91;
    private EditText numberField;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+" + countryCode);
    }

    public void registerPhoneNumberTextView(EditText numberField) {
        this.numberField = numberField;
    }

    public String getFullNumber() {
        StringBuilder number = new StringBuilder(String.valueOf(countryCode));
        if (numberField != null) {
            CharSequence typed = numberField.getText();
            for (int i = 0; i < typed.length(); i++) {
                char ch = typed.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    number.append(ch);
                }
            }
        }
        return number.toString();
    }
}
