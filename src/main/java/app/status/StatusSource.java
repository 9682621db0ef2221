/*
 * Joins Entity and StatusDetails into one type, declaring no members of its own.
 */
package app.status;

import model.Entity;

public interface StatusSource extends Entity, StatusDetails {}
