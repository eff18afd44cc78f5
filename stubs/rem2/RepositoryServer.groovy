/*
 * Stand-in for the remote REST repository server that Rem2Service talks to: an HTTP server on
 * localhost at the port of the setting rem2.port (8090 by default), holding a tree of nodes in
 * memory. POST of a <node name="..."> body stores it as that child of the path (a node already
 * there gets the new attributes, properties and content but keeps its other child nodes): 201.
 * GET answers the node as XML (200) and DELETE removes it with its children (204); 404 when the
 * node is not there.
 */
package rem2

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.xml.XmlUtil

class RepositoryServer {

    static final Node root = new Node(null, 'node', [name: ''])

    static void main(String[] args) {
        HttpServer server = start(Integer.getInteger('rem2.port', 8090))
        println "Repository stand-in on http://localhost:${server.address.port}/"
    }

    static HttpServer start(int port) {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/') { HttpExchange exchange -> synchronized (root) { handle(exchange) } }
        server.start()
        return server
    }

    static void handle(HttpExchange exchange) {
        Node node = find(exchange.requestURI.path)
        String body = null
        int status = 404
        if (node != null && exchange.requestMethod == 'POST') {
            Node posted = new XmlParser(false, false).parse(exchange.requestBody)
            Node existing = node.children().find { it instanceof Node && it.@name == posted.@name }
            if (existing == null) {
                node.append(posted)
            } else {
                existing.attributes().clear()
                existing.attributes().putAll(posted.attributes())
                existing.children().removeAll { it.name() != 'node' || posted.children().any { p -> p.@name == it.@name } }
                posted.children().each { existing.append(it) }
            }
            status = 201
        } else if (node != null && exchange.requestMethod == 'GET') {
            body = XmlUtil.serialize(node)
            status = 200
        } else if (node != null && exchange.requestMethod == 'DELETE') {
            node.parent().remove(node)
            status = 204
        }
        byte[] bytes = (body ?: '').getBytes('UTF-8')
        exchange.responseHeaders.set('Content-Type', 'application/xml')
        exchange.sendResponseHeaders(status, bytes.length ?: -1)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    private static Node find(String path) {
        Node node = root
        path.tokenize('/').each { name ->
            node = node?.children()?.find { it instanceof Node && it.@name == name }
        }
        return node
    }
}
