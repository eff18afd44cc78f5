/*
 * Stand-in for the Grails host, which is not served here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, on localhost at the port of the setting host.port (8080 by default).
 * For /<controller>/<action> it creates a new org.telvalor.cassify.<Controller>Controller, gives
 * it params (the query parameters plus controller and action) and render(String), whose text
 * becomes the body, and runs the action closure (index when none is named). An unknown controller
 * or action answers 404; an action that renders nothing answers an empty 200.
 */
package grails.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

class GrailsHost {

    static void main(String[] args) {
        HttpServer server = start(Integer.getInteger('host.port', 8080))
        println "Serving the controllers on http://localhost:${server.address.port}/"
    }

    static HttpServer start(int port) {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/') { HttpExchange exchange -> handle(exchange) }
        server.start()
        return server
    }

    static void handle(HttpExchange exchange) {
        int status = 404
        String body = null
        List parts = exchange.requestURI.path.tokenize('/')
        Map params = query(exchange.requestURI.rawQuery)
        params.controller = parts ? parts[0] : ''
        params.action = parts.size() > 1 ? parts[1] : 'index'
        def controller = newController(params.controller)
        def action = controller?.hasProperty(params.action) ? controller[params.action] : null
        if (action instanceof Closure) {
            controller.metaClass.getParams = { -> params }
            controller.metaClass.render = { String text -> body = text }
            action.call()
            status = 200
        }
        byte[] bytes = (body ?: '').getBytes('UTF-8')
        exchange.responseHeaders.set('Content-Type', 'text/html;charset=utf-8')
        exchange.sendResponseHeaders(status, bytes.length ?: -1)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    private static Object newController(String name) {
        try {
            return Class.forName("org.telvalor.cassify.${name.capitalize()}Controller").newInstance()
        } catch (ClassNotFoundException ignored) {
            return null
        }
    }

    private static Map query(String rawQuery) {
        Map params = [:]
        rawQuery?.tokenize('&')?.each {
            List kv = it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }
            params[kv[0]] = kv.size() > 1 ? kv[1] : ''
        }
        return params
    }
}
