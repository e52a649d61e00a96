/*
 * License levels; declaration order sets their ordinals, REGULAR lowest.
 */
package com.ralrino.entities;

public enum LicenseType {
    REGULAR, PRO, PREMIUM
}
