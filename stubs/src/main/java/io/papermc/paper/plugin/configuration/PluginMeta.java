// Stand-in for Paper's PluginMeta.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getVersion();

    List<String> getAuthors();
}
