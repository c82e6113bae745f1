/*
 * Stands in for Rundeck, the host program: reads the plugin configuration (and, optionally, key
 * storage passwords) from properties files, builds the node source through the factory as Rundeck
 * does, and prints one line a node. Key storage is rundeck-core's own in-memory tree.
 */
package ralletia.node.url

import com.dtolabs.rundeck.core.storage.KeyStorageLayer
import com.dtolabs.rundeck.core.storage.StorageUtil
import com.dtolabs.rundeck.core.storage.keys.KeyStorageTree
import com.dtolabs.rundeck.core.storage.keys.KeyStorageUtil
import org.rundeck.app.spi.AppService
import org.rundeck.app.spi.Services
import org.rundeck.storage.data.MemoryTree

class NodeSourceExample {

    static void main(String[] args) {
        if (args.length < 1) {
            System.err.println('usage: NodeSourceExample config.properties [keys.properties]')
            System.exit(2)
        }
        def configuration = load(args[0])
        def keys = args.length > 1 ? load(args[1]) : new Properties()
        try {
            def source = new HttpJsonNodeSourceFactory().createResourceModelSource(services(keys), configuration)
            source.getNodes().getNodes().each {
                println "${it.nodename} hostname=${it.hostname} tags=${it.tags} attributes=${it.attributes}"
            }
        } catch (Exception ex) {
            System.err.println("${ex.class.simpleName}: ${ex.message}")
            if (ex.cause) {
                System.err.println("caused by ${ex.cause.class.simpleName}: ${ex.cause.message}")
            }
            System.exit(1)
        }
    }

    /**
     * Services that answer with a key storage tree holding each entry as a password.
     */
    static Services services(Map keys) {
        def storage = KeyStorageUtil.keyStorageWrapper(StorageUtil.asStorageTree(new MemoryTree()))
        keys.each { path, password ->
            storage.createResource(path.toString(), StorageUtil.withStream(
                    new ByteArrayInputStream(password.toString().bytes),
                    [(KeyStorageLayer.RUNDECK_DATA_TYPE)        : KeyStorageLayer.KEY_TYPE_PASSWORD,
                     (StorageUtil.RES_META_RUNDECK_CONTENT_TYPE): KeyStorageLayer.PASSWORD_MIME_TYPE]))
        }
        new Services() {
            boolean hasService(Class<? extends AppService> type) {
                type == KeyStorageTree
            }

            def <T extends AppService> T getService(Class<T> type) {
                hasService(type) ? (T) storage : null
            }
        }
    }

    private static Properties load(String path) {
        def properties = new Properties()
        new File(path).withReader { properties.load(it) }
        properties
    }
}
