/*
 * Checks that ASN1ObjidIriFormat.checkOidIri accepts a slash-separated OID IRI and rejects one
 * that ends in '/' by throwing BadOidIriFormatException.
 */
package com.obvivia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** ASN1ObjidIriFormat checks the syntax of OID internationalized resource identifiers. */
class ASN1ObjidIriFormatTest {

    @Test
    void checksAnOidIri() {
        assertTrue(ASN1ObjidIriFormat.checkOidIri("/ISO/Member-Body/US/113549", false));
        // The trailing '/' makes the check throw instead of returning false, and the exact message
        // text is asserted.
        assertEquals("Invalid OID internationalized resource identifier contains '/' at the end",
            assertThrows(BadOidIriFormatException.class,
                () -> ASN1ObjidIriFormat.checkOidIri("/ISO/Member-Body/", false)).getMessage());
    }
}
