/*
 * A Switch carrying public required, title and id fields that callers set and read directly;
 * required starts false.
 */
package it.norrezo.android.ticketappy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class AcceptanceRequestSwitch extends Switch {
    public boolean required = false;
    public String title;
    public String id;

    public AcceptanceRequestSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
