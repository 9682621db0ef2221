/*
 * Builds, during class initialization, two lookup arrays that turn an enum constant's ordinal into
 * a small case number, so that switch code can branch on TextMode and NotificationPosition values.
 * Each array is sized to its enum's constant count, and any slot left unset stays 0.
 */
package at.grabner.circleprogress;

import app.ui.NotificationPosition;
import app.ui.TextMode;

// Ordinal lookup tables for switches over TextMode and NotificationPosition.
abstract class CircleProgressView$a {
    static final int[] $SwitchMap$app$ui$TextMode = new int[TextMode.values().length];
    static final int[] $SwitchMap$app$ui$NotificationPosition;

    static {
        // If a constant no longer exists, the NoSuchFieldError is caught, so its slot stays 0 and
        // class initialization still completes.
        try {
            // Case numbers start at 1 in listing order, which leaves 0 free for unmapped slots;
            // for example, PERCENT's slot holds 2 whatever its ordinal is.
            $SwitchMap$app$ui$TextMode[TextMode.TEXT.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$app$ui$TextMode[TextMode.PERCENT.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$app$ui$TextMode[TextMode.VALUE.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) {}
        // This array is assigned only inside the static block, after the TextMode entries are
        // filled, and receives the case numbers 1 to 6.
        $SwitchMap$app$ui$NotificationPosition = new int[NotificationPosition.values().length];
        try {
            $SwitchMap$app$ui$NotificationPosition[NotificationPosition.TOP.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$app$ui$NotificationPosition[NotificationPosition.BOTTOM.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$app$ui$NotificationPosition[NotificationPosition.LEFT_TOP.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$app$ui$NotificationPosition[NotificationPosition.RIGHT_TOP.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$app$ui$NotificationPosition[NotificationPosition.LEFT_BOTTOM.ordinal()] = 5;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$app$ui$NotificationPosition[NotificationPosition.RIGHT_BOTTOM.ordinal()] = 6;
        }
        catch (NoSuchFieldError ignored) {}
    }
}
