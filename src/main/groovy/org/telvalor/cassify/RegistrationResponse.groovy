/*
 * Holds the outcome of a registration HTTP call (target URL, status code, and a body as text with
 * its content type) for printing. The constructors copy the status from an HttpResponseDecorator,
 * and the body is filled later through setData or setGPath.
 */
package org.telvalor.cassify

import groovyx.net.http.HttpResponseDecorator

class RegistrationResponse {
    
    private String url
    /**
     * Stays -1 until setResponse copies a status from a response.
     */
    private int status = -1
    private Map headers
    private groovy.util.slurpersupport.GPathResult gpath
    private String data
    private String dataContentType


    public RegistrationResponse(HttpResponseDecorator resp) {
        setResponse(resp)
    }

    public RegistrationResponse(String url, HttpResponseDecorator resp) {
        this.url = url
        setResponse(resp)
    }
    

    
    void setResponse(HttpResponseDecorator resp) {
        this.status = resp?.status
    }
    
    
    protected Object setData(String data) {
        
    }
    
    private Object setContentType(String contentType) {
        
    }
    
    void setData(String data, String contentType) {
        this.data = data
        this.dataContentType = contentType
    }
    
    void setGPath(groovy.util.slurpersupport.GPathResult gpath) {
        this.gpath = gpath
        // set the following for printing purposes
        this.data = groovy.xml.XmlUtil.serialize(gpath)
        this.dataContentType = groovyx.net.http.ContentType.XML.toString()
    }
    
    String toString() {
        String retstr = "RegistrationResponse"
        retstr += (url) ? " to " + url + ":\n" : ":\n"
        retstr += "  status:  $status\n"
        // Null or empty headers print as "[:]".
        retstr += "  headers:  " + ((headers) ? headers : "[:]") + "\n"
        // A null or empty body prints as "data: null".
        return (data) ? retstr + "  data [type=${dataContentType}]:\n" + data  + "\n" : retstr + "  data: null\n"       
    }

}
