/*
 * Registers the HTTP-JSON node source plugin and declares its configuration fields.
 * HttpJsonNodeSource reads values from its configuration under these same field names: url,
 * authorizationHeader, headers, jqTransformer and tags. Only the overload that takes Services
 * builds a source, because the Services are needed to reach key storage for the Authorization
 * value. No field is validated here, so bad values surface only when nodes are fetched.
 */
package ralletia.node.url

import com.dtolabs.rundeck.core.plugins.Plugin
import com.dtolabs.rundeck.core.plugins.configuration.ConfigurationException
import com.dtolabs.rundeck.core.resources.ResourceModelSource
import com.dtolabs.rundeck.core.resources.ResourceModelSourceFactory
import com.dtolabs.rundeck.plugins.descriptions.PluginDescription
import com.dtolabs.rundeck.plugins.descriptions.PluginProperty
import com.dtolabs.rundeck.plugins.descriptions.RenderingOption
import com.dtolabs.rundeck.plugins.descriptions.RenderingOptions

import org.rundeck.app.spi.Services

@Plugin(service= "ResourceModelSource", name="HttpJsonResourceModel")
@PluginDescription(title = "HTTP-JSON Resource Model", description = "Retrieve a JSON payload from a URL and optionally transform it with a JQ transformer to turn it into a list of Rundeck nodes.")
public class HttpJsonNodeSourceFactory implements ResourceModelSourceFactory {

    @PluginProperty(title="URL", description = "The URL to fetch the nodes from. Must return JSON")
    String url

    @PluginProperty(title="Authorization Header", description = "(Optional) Authorization header to send with the request. \n" +
            "                Populating this field will add an 'Authorization' header to the request.\n" +
            "                Note: It does not add a 'Bearer' prefix to the value.\n" +
            "                ACL Note: If you use a key storage path make sure you have an ACL that gives the project the ability to read that keystore path.")
    /**
     * These options let the user pick a password entry under the keys storage root and mask the
     * value. That matches the "keys" prefix check, which sends such values to key storage instead
     * of using them literally.
     */
    @RenderingOptions([
        @RenderingOption(key = "selectionAccessor", value = "STORAGE_PATH"),
        @RenderingOption(key = "storage-path-root", value = "keys"),
        @RenderingOption(key = "storage-file-meta-filter", value = "Rundeck-data-type=password"),
        @RenderingOption(key = "displayType", value="PASSWORD")
    ])
    String authorizationHeader

    /**
     * Entered in properties syntax because the node source parses this text with Properties.load.
     */
    @PluginProperty(title="Supplemental Headers", description = "(Optional) Supplemental headers to send with the request. Properties format (Key=Value).")
    @RenderingOptions([
        @RenderingOption(key = "displayType", value="CODE"),
        @RenderingOption(key = "codeSyntaxMode", value="properties")]
    )
    String headers

    @PluginProperty(title="JQ Transformer", description = "(Optional) A JQ transformer to apply to the JSON response from the URL.\n" +
            "                If your JSON payload is already in the proper format this is not needed.\n" +
            "                The output of the JQ transformer should produce a JSON structure in the Rundeck node JSON format.")
    @RenderingOptions([@RenderingOption(key = "displayType", value="MULTI_LINE")])
    String jqTransformer

    /**
     * Split on commas without trimming, so any spaces around a comma stay in the tag.
     */
    @PluginProperty(title="Supplemental Tags", description = "(Optional) A comma separated set of tags to add to all nodes.")
    String tags

    /**
     * Passes the Services and configuration through unchanged; the Services let the source look up
     * key storage.
     */
    @Override
    ResourceModelSource createResourceModelSource(final Services services, final Properties configuration)
            throws ConfigurationException {
        return new HttpJsonNodeSource(services, configuration)
    }

    /**
     * Returns null, so a source is only built through the overload that takes Services.
     */
    @Override
    ResourceModelSource createResourceModelSource(final Properties properties) throws ConfigurationException {
        return null
    }
}
