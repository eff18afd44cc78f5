/*
 * Declares an empty controller class; it defines no actions or fields.
 */
package org.telvalor.cassify

class ProviderController {
}
