/*
 * Example: starts the repository stand-in (stubs/rem2) at the port of the setting rem2.port and
 * runs Rem2Service against it, then shows MapUtils and urlEncode on a small map.
 */
import org.telvalor.cassify.AbstractProviderController
import org.telvalor.cassify.Rem2Service
import org.telvalor.groovy.gdk.MapUtils
import rem2.RepositoryServer

def server = RepositoryServer.start(Integer.getInteger('rem2.port', 8090))
String url = "http://localhost:${server.address.port}"
try {
    println Rem2Service.createEntry(url, '', '/apps/maps', [nodeid: 'atlas', name: 'Atlas', data: 'hello'], '{"namespace":"http://www.makers.example/rem2/schema"}')
    // No name is given; the tests show the stored rem:name then falls back to the nodeid.
    println Rem2Service.createEntry(url, '', '/apps/maps', [nodeid: 'unnamed', data: 'no name given'], null)
    println Rem2Service.retrieveEntry(url, '', '/apps/maps/atlas')
    // Single-argument form: the whole entry URL in one string.
    println Rem2Service.retrieveEntry("$url/apps/maps/unnamed")
    println Rem2Service.updateEntry(url, '', '/apps/maps', [nodeid: 'atlas', name: 'Atlas', type: 'service', data: 'updated'])
    println Rem2Service.retrieveEntry(url, '', '/apps/maps/atlas')
    Rem2Service.deleteEntry(url, '', '/apps/maps/atlas')
    println 'deleted /apps/maps/atlas'
    try {
        Rem2Service.retrieveEntry(url, '', '/apps/maps/atlas')
    } catch (Exception e) {
        println "read after delete fails: $e"
    }
    String text = MapUtils.mapToString([a: 1, b: 'two'], '=', ',')
    println "mapToString: $text, stringToMap: ${MapUtils.stringToMap(text, '=', ',')}"
    println "urlEncode: ${new AbstractProviderController().urlEncode([q: 'a b&c', empty: ''])}"
} finally {
    // In finally so the port is freed even when a call above throws; 0 means no wait for open
    // exchanges.
    server.stop(0)
}
