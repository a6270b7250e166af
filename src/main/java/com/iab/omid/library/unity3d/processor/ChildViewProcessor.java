/*
 * Implements a_2 for single views. a(View) passes the view's on-screen position and its width and
 * height to c.a, and passes zeros when the view is null. The five-argument a gives each direct
 * child of a ViewGroup to handler.a along with this processor, and it skips views that are not
 * ViewGroups. When viewBacked is true the children are visited in ascending getZ() order, and
 * otherwise in child index order. Calls on one instance share the location buffer.
 */
package com.iab.omid.library.unity3d.processor;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ChildViewProcessor implements a_2
{
    /**
     * Reused buffer that getLocationOnScreen fills, with x at index 0 and y at index 1.
     */
    private final int[] location;

    public ChildViewProcessor()
    {
        this.location = new int[2];
    }

    /**
     * Visits the children in index order, passing viewBacked through unchanged.
     */
    private void walkChildren(ViewGroup viewGroup, JSONObject state, a_2.a_3 handler, boolean viewBacked)
    {
        int i;
        for(i = 0; i < viewGroup.getChildCount(); ++i) {
            handler.a(viewGroup.getChildAt(i), this, state, viewBacked);
        }
    }

    private void walkChildrenByZ(ViewGroup viewGroup, JSONObject state, a_2.a_3 handler, boolean viewBacked)
    {
        // Groups the children by their boxed Float Z value. Children with the same Z keep their
        // index order inside their group.
        HashMap childrenByZ = new HashMap();
        int i;
        for(i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            ArrayList sameZChildren = (ArrayList)childrenByZ.get(child.getZ());
            if(sameZChildren == null) {
                sameZChildren = new ArrayList();
                childrenByZ.put(child.getZ(), sameZChildren);
            }

            sameZChildren.add(child);
        }

        ArrayList zValues = new ArrayList(childrenByZ.keySet());
        // Sorts the Z values ascending. For example, children at indices 0, 1 and 2 with Z values
        // 2, 0 and 0 are visited in the order 1, 2, 0.
        Collections.sort(zValues);
        Iterator zIterator = zValues.iterator();
        while(zIterator.hasNext()) {
            for(Object sameZChild: ((ArrayList)childrenByZ.get(((Float)zIterator.next())))) {
                handler.a(((View)sameZChild), this, state, viewBacked);
            }
        }
    }

    @Override
    public JSONObject a(View view)
    {
        if(view == null) {
            // A null view gives an all-zero position and size.
            return com.iab.omid.library.unity3d.utils.c.a(0, 0, 0, 0);
        }
        int width = view.getWidth();
        int height = view.getHeight();
        view.getLocationOnScreen(this.location);
        return com.iab.omid.library.unity3d.utils.c.a(this.location[0], this.location[1], width, height);
    }

    @Override
    public void a(View view, JSONObject state, a_2.a_3 handler, boolean viewBacked, boolean isLeaf)
    {
        if(!(view instanceof ViewGroup)) {
            return;
        }

        if(viewBacked) {
            // The isLeaf argument becomes the handler's viewBacked argument. This method's own
            // viewBacked only selects the visiting order.
            this.walkChildrenByZ(((ViewGroup)view), state, handler, isLeaf);
            return;
        }

        this.walkChildren(((ViewGroup)view), state, handler, isLeaf);
    }
}
