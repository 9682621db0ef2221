package it.norrezo.android.ticketappy;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The one-line label inside a pass circle (the price); the screens size its text to the circle
 * with TextViewCompat's uniform auto-size, which needs an AppCompat text view below API 26.
 */
public class TicketNameLabel extends AppCompatTextView {

    public TicketNameLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
