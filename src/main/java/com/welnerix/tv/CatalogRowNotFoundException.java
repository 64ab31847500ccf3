/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.welnerix.tv;

final class CatalogRowNotFoundException extends Exception {
    CatalogRowNotFoundException(String message) {
        super(message);
    }
}
