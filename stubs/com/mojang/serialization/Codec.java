// Stand-in for DataFixerUpper's Codec (only named here).
package com.mojang.serialization;

/**
 * No members, unlike DataFixerUpper's Codec.
 */
public interface Codec<A> {
}
