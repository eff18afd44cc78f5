package org.telvalor.cassify

import com.sun.net.httpserver.HttpServer
import groovyx.net.http.HttpResponseException
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.telvalor.groovy.gdk.MapUtils
import rem2.RepositoryServer

class Rem2ServiceTest {

    static HttpServer server
    static String url

    @BeforeClass
    static void startRepository() {
        server = RepositoryServer.start(0)
        url = "http://localhost:${server.address.port}"
    }

    @AfterClass
    static void stopRepository() {
        server.stop(0)
    }

    @Test
    void createRetrieveUpdateDelete() {
        def created = Rem2Service.createEntry(url, '', '/apps/maps', [nodeid: 'e1', name: 'Maps', data: 'payload'], '{"namespace":"urn:x"}')
        assert created.status == 201
        assert Rem2Service.createEntry(url, '', '/apps/maps', [nodeid: 'e2'], null).status == 201
        assert Rem2Service.createEntry(url, '', '/', [nodeid: 'top'], '{"other":1}').status == 201
        // The JSON given for this entry has no namespace, so the entry falls back to kNamespace.
        assert Rem2Service.retrieveEntry(url, '', '/top').gpath.namespaceURI() == Rem2Service.kNamespace

        def read = Rem2Service.retrieveEntry(url, '', '/apps/maps/e1')
        assert read.status == 200
        def props = read.gpath.property.collectEntries { [it.@name.text(), it.@value.text()] }
        // rem:name comes from the name given; rem:type was not given and reads back as app.
        assert props['rem:name'] == 'Maps' && props['rem:type'] == 'app'
        assert read.gpath.node.property.find { it.@name == 'jcr:data' }.@value == 'payload'
        assert read.gpath.namespaceURI() == 'urn:x'
        def e2 = Rem2Service.retrieveEntry("$url/apps/maps/e2")
        assert e2.gpath.property.find { it.@name == 'rem:name' }.@value == 'e2'
        assert e2.toString().contains('status:  200') && e2.toString().contains('jcr:mimeType')

        assert Rem2Service.updateEntry(url, '', '/apps/maps', [nodeid: 'e1', type: 'service']).status == 201
        def updated = Rem2Service.retrieveEntry(url, '', '/apps/maps').gpath
        assert updated.node.collect { it.@name.text() } == ['e1', 'e2']
        assert updated.node[0].property.find { it.@name == 'rem:type' }.@value == 'service'

        assert Rem2Service.deleteEntry(url, '', '/apps/maps/e1') == null
        expect404 { Rem2Service.retrieveEntry(url, '', '/apps/maps/e1') }
        expect404 { Rem2Service.deleteEntry(url, '', '/apps/maps/e1') }
    }

    @Test
    void foldersAreCreatedTopDown() {
        assert Rem2Service.createFolders(url, '', 'a/b/c', Rem2Service.kNamespace).status == 201
        assert Rem2Service.retrieveEntry(url, '', '/a/b/c').gpath.@type == 'nt:folder'
        // The bare root has no folder to make, so the call returns null.
        assert Rem2Service.createFolders(url, '', '/', Rem2Service.kNamespace) == null
    }

    @Test
    void missingParametersThrowBeforeAnyRequest() {
        ['createEntry missing nodeid': { Rem2Service.createEntry('http://localhost:1', '', '/x', [:], null) },
         'null folder name': { Rem2Service.createLeafFolder('http://localhost:1', '', '/', null, 'ns') },
         'null folder path': { Rem2Service.createFolders('http://localhost:1', '', null, 'ns') }].each { what, call ->
            try {
                call()
                assert false: what
            } catch (MissingResourceException expected) {
            }
        }
    }

    @Test
    void mapUtilsRoundTripAndUrlEncode() {
        assert MapUtils.mapToString([a: 1, b: 2], '=', ',') == 'a=1,b=2'
        // Enclosing brackets are dropped and empty values come back as the string null.
        assert MapUtils.stringToMap('[a=1,b=,c=]', '=', ',') == [a: '1', b: 'null', c: 'null']
        // Only the first = splits a pair; a key with no = also maps to null.
        assert MapUtils.stringToMap('a=b=c,d', '=', ',') == [a: 'b=c', d: 'null']
        assert new AbstractProviderController().urlEncode([q: 'a b&c', empty: '']) == [q: 'a+b%26c']
    }

    private static void expect404(Closure call) {
        try {
            call()
            // The AssertionError is no HttpResponseException, so it passes out of the catch and
            // fails the test.
            assert false: 'expected 404'
        } catch (HttpResponseException e) {
            assert e.statusCode == 404
        }
    }
}
