/*
 * Gives provider controllers shared actions (an index returning null and an info placeholder
 * naming the requested controller) plus a helper that URL-encodes map values.
 */
package org.telvalor.cassify

/**
 * Base ProviderController that concrete implementations can extend.
 * Implements default "index" and "info" action closures
 * that are the same across all ProviderControllers.
 */
class AbstractProviderController {
    
    /**
     * Root action for all Providers; the default renders nothing.
     */
    def index = {
        null
    }
    
    /**
     * info should give a providers definition, the categories and other important meta info
     */
    def info = {
        render "{ \"error\": \"A ${params.controller}/info page has not been written\"} " 
    }

    
    /**
     * URLEncodes the non-empty values of the map, leaving out the empty ones
     */
    public Map urlEncode( Map specs ) {
        // Results go into a new map, so the caller's specs map is left unchanged.
        Map map = [:]
        specs.each {
            if(it.value && !it.value.isEmpty()) {
                // Keys are copied as they are, and values are form-encoded as UTF-8, so "a b&c"
                // becomes "a+b%26c".
                map[it.key] = URLEncoder.encode(it.value, 'UTF-8')
            }
        }
        return map
    }
}
