/*
 * Abstract loader manager for the support Loader type. It declares the callback interface that
 * creates loaders and receives their results, and leaves initLoader to subclasses.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.content.Loader;

public abstract class LoaderManager {
    public interface LoaderCallbacks<D> {
        public Loader<D> onCreateLoader(int id, Bundle args);

        public void onLoadFinished(Loader<D> loader, D data);

        public void onLoaderReset(Loader<D> loader);
    }


    /**
     * This reports false unless a subclass overrides it.
     */
    public boolean hasRunningLoaders() {
        return false;
    }


    public abstract <D> Loader<D> initLoader(int id, Bundle args,
                                             LoaderCallbacks<D> callback);

}
