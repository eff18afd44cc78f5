package org.telvalor.cassify

import com.sun.net.httpserver.HttpServer
import grails.host.GrailsHost
import groovy.json.JsonSlurper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class HostJobsTest {

    static HttpServer server

    @BeforeClass
    static void startHost() {
        System.setProperty('yahooApis.url', new File('stubs/everything.html').toURI().toString())
        // Port 0 lets the system pick a free port, which get reads back from server.address.
        server = GrailsHost.start(0)
    }

    @AfterClass
    static void stopHost() {
        server.stop(0)
    }

    static List get(String path) {
        HttpURLConnection c = new URL("http://localhost:${server.address.port}$path").openConnection()
        // Only statuses below 400 are read, since HttpURLConnection throws on an error's input
        // stream; a 404 gives [404, null].
        return [c.responseCode, c.responseCode < 400 ? c.inputStream.getText('UTF-8') : null]
    }

    @Test
    void infoActions() {
        assert new JsonSlurper().parseText(get('/caasRoot/info')[1]).caas.info.implementation == 'org.telvalor.cassify'
        String yahooInfo = get('/yahooApis/info')[1]
        assert new JsonSlurper().parseText(yahooInfo).caas.info.implementation == 'org.telvalor.cassify.com.yahoo.yahooApis'
        // The raw text must have no comma right before a closing brace or bracket.
        assert !(yahooInfo =~ /,\s*[}\]]/)
        assert get('/abstractProvider/info') == [200, '{ "error": "A abstractProvider/info page has not been written"} ']
    }

    @Test
    void indexRendersNothingAndUnknownIs404() {
        assert get('/yahooApis/index') == [200, '']
        assert get('/yahooApis') == [200, '']
        assert get('/nosuch/info')[0] == 404
        // An unknown controller class and an unknown action both leave the status at 404.
        assert get('/yahooApis/nosuch')[0] == 404
    }

    @Test
    void searchFiltersByTextAsJson() {
        def result = new JsonSlurper().parseText(get('/yahooApis/search_v1?text=MAPS')[1]).result
        assert result*.title == ['Maps API']
        assert result[0] == [title: 'Maps API', description: 'Embed maps & directions in "any" page',
                link: 'http://localhost/maps', documentation: 'http://localhost/maps/doc',
                support: 'http://localhost/maps/support', imageUrl: 'http://localhost/img/maps.png', 'rem:type': 'web-api']
        assert new JsonSlurper().parseText(get('/yahooApis/search_v1?text=xml')[1]).result.collect { [it.title, it.imageUrl] } == [['Search Service', '']]
        // An unrecognised format still answers JSON, and with no text all three entries come back.
        assert new JsonSlurper().parseText(get('/yahooApis/search_v1?format=other')[1]).result.size() == 3
    }

    @Test
    void searchFormats() {
        def rss = new XmlSlurper().parseText(get('/yahooApis/search_v1?format=rss')[1])
        assert rss.channel.item*.title*.text() == ['Maps API', 'Weather Feed', 'Search Service']
        // The angle brackets come back as text, so the feed must escape them.
        assert rss.channel.item[1].description.text().startsWith('Forecasts for a place <by name>')
        assert get('/yahooApis/search_v1?format=toString&text=weather')[1].startsWith('[[title:Weather Feed, ')
    }
}
