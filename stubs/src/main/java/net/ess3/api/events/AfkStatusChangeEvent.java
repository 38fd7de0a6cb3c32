// Stand-in for EssentialsX's AfkStatusChangeEvent.
package net.ess3.api.events;

import net.ess3.api.IUser;

public record AfkStatusChangeEvent(IUser getAffected, boolean getValue) {
}
