/*
 * Spock tests that drive the HTTP JSON node source end to end against a local `HttpServer`. Each
 * feature first sets the status and body the server should return, then calls `nodes`. `nodes`
 * builds the source through its factory, as Rundeck does, with key storage from
 * `NodeSourceExample.services`. The server handler records the request headers in `received` so
 * features can check what was sent; `setup` starts the server and `cleanup` stops it.
 */
package ralletia.node.url

import com.dtolabs.rundeck.core.common.INodeEntry
import com.dtolabs.rundeck.core.plugins.configuration.PluginAdapterUtility
import com.dtolabs.rundeck.core.resources.ResourceModelSourceException
import com.dtolabs.rundeck.plugins.util.DescriptionBuilder
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.rundeck.storage.api.StorageException
import spock.lang.Specification

class HttpJsonNodeSourceSpec extends Specification {

    /**
     * Port 0 asks the system for a free port, which `nodes` reads back from `server.address`.
     */
    HttpServer server = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
    int status = 200
    String body = '[]'
    /**
     * Stays null until the handler has answered a request.
     */
    Headers received

    def setup() {
        server.createContext('/') { exchange ->
            received = exchange.requestHeaders
            def bytes = body.bytes
            // An empty body gives length 0, which Elvis turns into -1, meaning no response body at
            // all.
            exchange.sendResponseHeaders(status, bytes.length ?: -1)
            // `withStream` closes the body, which completes the exchange.
            exchange.responseBody.withStream { it.write(bytes) }
        }
        server.start()
    }

    def cleanup() {
        server.stop(0)
    }

    /**
     * Builds the source as Rundeck does, through the factory, and returns its nodes by name.
     */
    List<INodeEntry> nodes(Map<String, String> config, Map<String, String> keys = [:]) {
        def properties = new Properties()
        // `toString` stores a `String` rather than a `GString`, since `Properties.getProperty`
        // returns null for values that are not strings.
        properties.put('url', "http://127.0.0.1:${server.address.port}/nodes".toString())
        // Added after `url`, so a config entry named `url` would replace it.
        properties.putAll(config)
        def source = new HttpJsonNodeSourceFactory().createResourceModelSource(NodeSourceExample.services(keys), properties)
        // Sorting by nodename makes the order fixed, so `db1` always comes before `web1`.
        source.getNodes().getNodes().sort { it.nodename }
    }

    def 'the factory describes the HttpJsonResourceModel provider with the fields getNodes reads'() {
        when:
        def description = PluginAdapterUtility.buildDescription(new HttpJsonNodeSourceFactory(), DescriptionBuilder.builder())

        then:
        description.name == 'HttpJsonResourceModel'
        description.properties*.name as Set == ['url', 'authorizationHeader', 'headers', 'jqTransformer', 'tags'] as Set
    }

    /**
     * Both layouts must give the same nodes. The expected tags show the supplemental list is split
     * on commas without trimming: 'extra, more' yields 'extra' and ' more', added to any tags the
     * node already has.
     */
    def 'Rundeck-format JSON as #shape gives its nodes, each with the supplemental tags'() {
        given:
        body = json

        expect:
        nodes(tags: 'extra, more').collect { [it.nodename, it.hostname, it.tags] } ==
                [['db1', 'h2', ['extra', ' more'] as Set], ['web1', 'h1', ['web', 'extra', ' more'] as Set]]

        where:
        shape       | json
        'an array'  | '[{"nodename":"web1","hostname":"h1","tags":["web"]},{"nodename":"db1","hostname":"h2"}]'
        'an object' | '{"web1":{"nodename":"web1","hostname":"h1","tags":["web"]},"db1":{"nodename":"db1","hostname":"h2"}}'
    }

    /**
     * The numeric `rack` values 7 and 8 come back as the strings '7' and '8'. `take(count)` cuts
     * the expected list to one node when the query outputs only the first item.
     */
    def 'a jq query with #outputs makes nodes with tags from an array or a string and other fields as text'() {
        given:
        body = '{"items":[{"name":"a","ip":"1.1.1.1","labels":["x","y"],"rack":7},' +
                '{"name":"b","ip":"2.2.2.2","labels":"p, q","rack":8}]}'

        expect:
        nodes(jqTransformer: query).collect { [it.tags, it.attributes] } == [
                [['x', 'y'] as Set, [nodename: 'a', hostname: '1.1.1.1', rack: '7']],
                [['p', 'q'] as Set, [nodename: 'b', hostname: '2.2.2.2', rack: '8']]].take(count)

        where:
        outputs            | count | query
        'one array output' | 2     | '[.items[] | {nodename: .name, hostname: .ip, tags: .labels, rack}]'
        'several outputs'  | 2     | '.items[] | {nodename: .name, hostname: .ip, tags: .labels, rack}'
        'one node output'  | 1     | '.items[0] | {nodename: .name, hostname: .ip, tags: .labels, rack}'
    }

    /**
     * The `headers` value also sets Authorization and Content-Type, yet each must arrive only
     * once, with the plugin's value.
     */
    def 'headers are sent with an Authorization value #source and Content-Type application/json'() {
        when:
        nodes([headers: 'X-Team=ops\nAuthorization=other\nContent-Type=text/plain', authorizationHeader: auth],
                ['keys/api/token': 'Bearer s3cret'])

        then:
        received.getFirst('X-Team') == 'ops'
        received.get('Authorization') == ['Bearer s3cret']
        received.get('Content-Type') == ['application/json']

        where:
        source             | auth
        'given literally'  | 'Bearer s3cret'
        'from key storage' | 'keys/api/token'
    }

    /**
     * `thrown(Exception)` is followed by an exact class check, so a subclass of the expected
     * exception would fail the row.
     */
    def 'a failure ends in #failure.simpleName: #message'() {
        given:
        status = code
        body = json

        when:
        nodes(config)

        then:
        def e = thrown(Exception)
        e.class == failure
        e.message.startsWith(message)

        where:
        code | json     | config                                 | failure                      | message
        500  | '[]'     | [:]                                    | ResourceModelSourceException | 'Failed to retrieve nodes from url - Endpoint returned non-successful response: 500'
        // The empty body reaches the client as no body at all.
        200  | ''       | [:]                                    | ResourceModelSourceException | 'No data received from specified url'
        200  | '[]'     | [jqTransformer: '.[']                  | ResourceModelSourceException | 'Failed to transform json with given jq template'
        200  | '"text"' | [:]                                    | ResourceModelSourceException | 'Json could not be converted to Rundeck nodes.'
        // `keys` is empty here, so the path names no stored key, and the `StorageException`
        // surfaces unwrapped.
        200  | '[]'     | [authorizationHeader: 'keys/none/here'] | StorageException             | 'error accessing key storage at keys/none/here'
    }
}
