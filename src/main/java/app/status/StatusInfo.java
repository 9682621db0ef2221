/*
 * Extends BaseStatus with an accessor for a text label.
 */
package app.status;

import model.BaseStatus;

public interface StatusInfo extends BaseStatus {
    String getLabel();
}
