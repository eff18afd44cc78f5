/*
 * Stand-in for Grails' grails.converters.JSON: only the static parse(String) that Rem2Service
 * calls, handing the work to groovy.json.JsonSlurper.
 */
package grails.converters

import groovy.json.JsonSlurper

class JSON {

    static Object parse(String text) {
        new JsonSlurper().parseText(text)
    }
}
