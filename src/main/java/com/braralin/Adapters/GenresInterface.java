/*
 * Callback through which GenresAdapter reports the id of a clicked genre.
 */
package com.braralin.Adapters;

public interface GenresInterface {
    void prepareItems(int id);
}
