// Stand-in for license4j that always refuses: no key is ever valid.
package com.license4j;

public class LicenseValidator {

    public static License validate(String key, String publicKey, String email, String name, String vendor, int x) {
        return new License(ValidationStatus.LICENSE_INVALID);
    }
}
