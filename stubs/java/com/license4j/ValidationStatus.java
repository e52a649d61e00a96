// Stand-in for license4j that always refuses: the validation outcomes the callers compare against.
package com.license4j;

public enum ValidationStatus {
    LICENSE_VALID,
    LICENSE_INVALID
}
