// Stand-in for Paper's PlayerMoveEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerMoveEvent(Player getPlayer) {
}
