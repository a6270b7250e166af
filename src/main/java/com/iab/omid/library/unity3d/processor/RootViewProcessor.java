/*
 * Implements a_2 for the top of the view walk. Instead of the children of a given view, it visits
 * the distinct root views of the views returned by the registry's sessions, sorted by h_2.c. Each
 * root view is passed to handler.a together with the delegate processor. a(View) ignores its
 * argument and returns c.a(0, 0, 0, 0) after passing that result and e_2.a() to c.a. The list of
 * root views is rebuilt on every call.
 */
package com.iab.omid.library.unity3d.processor;

import android.view.View;

import com.iab.omid.library.unity3d.utils.e_2;
import com.iab.omid.library.unity3d.utils.h_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RootViewProcessor implements a_2
{
    /**
     * Passed to the handler with each root view, so anything below the roots goes through the
     * delegate rather than through this class.
     */
    private final a_2 delegate;

    public RootViewProcessor(a_2 viewProcessor)
    {
        this.delegate = viewProcessor;
    }

    ArrayList collectRootViews()
    {
        ArrayList rootViews = new ArrayList();
        // If the registry is null, the result is an empty list.
        com.iab.omid.library.unity3d.internal.c registry = com.iab.omid.library.unity3d.internal.c.c();
        if(registry != null) {
            Collection adSessions = registry.a();
            // Removes duplicates by reference rather than by equals. The capacity is sized from
            // the session count.
            IdentityHashMap seenRootViews = new IdentityHashMap(adSessions.size() * 2 + 3);
            for(Object adSession: adSessions) {
                View view = ((com.iab.omid.library.unity3d.adsession.a_2)adSession).c();
                // Skips sessions whose view is null or for which h_2.e returns false.
                if(view != null && h_2.e(view)) {
                    View rootView = view.getRootView();
                    if(rootView != null && !seenRootViews.containsKey(rootView)) {
                        seenRootViews.put(rootView, rootView);
                        float sortKey = h_2.c(rootView);
                        int insertIndex;
                        // keep the list ordered by ascending h_2.c value
                        for(insertIndex = rootViews.size(); insertIndex > 0; --insertIndex) {
                            if(h_2.c(((View)rootViews.get(insertIndex - 1))) <= sortKey) {
                                break;
                            }
                        }
                        rootViews.add(insertIndex, rootView);
                    }
                }
            }
        }

        return rootViews;
    }

    @Override
    public JSONObject a(View view)
    {
        // The view argument is not used.
        JSONObject state = com.iab.omid.library.unity3d.utils.c.a(0, 0, 0, 0);
        com.iab.omid.library.unity3d.utils.c.a(state, e_2.a());
        return state;
    }

    @Override
    public void a(View view, JSONObject state, a_2.a_3 handler, boolean viewBacked, boolean isLeaf)
    {
        Iterator rootViewIterator = this.collectRootViews().iterator();
        while(rootViewIterator.hasNext()) {
            // Forwards isLeaf and ignores viewBacked.
            handler.a(((View)rootViewIterator.next()), this.delegate, state, isLeaf);
        }
    }
}
