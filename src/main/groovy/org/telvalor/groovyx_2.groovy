/*
 * Declares an empty class with no fields, methods or behavior.
 */
package org.telvalor

class groovyx_2 {
}
