package com.zenvetec.deformationcamera;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;

/**
 * A preset button of the gallery; the selected preset is framed in colour.
 */
public class MyImageButton extends ImageButton {
    public MyImageButton(Context context) {
        super(context);
        setCheck(false);
    }

    public void setCheck(boolean check) {
        setSelected(check);
        setBackgroundColor(check ? Color.rgb(255, 179, 0) : Color.TRANSPARENT);
    }
}
