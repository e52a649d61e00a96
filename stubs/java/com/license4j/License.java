// Stand-in for license4j that always refuses: the result of a validation.
package com.license4j;

public class License {

    private final ValidationStatus validationStatus;

    License(ValidationStatus validationStatus) {
        this.validationStatus = validationStatus;
    }

    public ValidationStatus getValidationStatus() {
        return validationStatus;
    }
}
