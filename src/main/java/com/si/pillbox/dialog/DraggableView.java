/*
 * Lets a view inside a RelativeLayout be dragged to a new spot within its parent. The constructor
 * registers this listener on the parent. startDragging starts a system drag that carries the view
 * as local state, then hides the view. onDrag places the view by left and top margins where it is
 * dropped and shows it again when the drag ends.
 */
package com.si.pillbox.dialog;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class DraggableView implements View.OnDragListener {
    private View view;

    public DraggableView(View view) {
        this.view = view;
        ((View) this.view.getParent()).setOnDragListener(this);
    }

    public void startDragging() {
        ClipData.Item item = new ClipData.Item("");
        ClipData dragData = new ClipData("", new String[]{"text/plain"}, item);
        View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
        view.startDrag(dragData, dragShadowBuilder, view, 0);
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onDrag(View dropArea, DragEvent event) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        View movingView = (View) event.getLocalState();
        View targetView = (View) movingView.getParent();
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Rule value 0 removes the bottom and right anchoring, so the margins set on drop
                // decide the position.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                break;
            case DragEvent.ACTION_DROP:
                // Margins center the view on the drop point and are then clamped inside the
                // parent. Example: a drop at x 300 with width 100 gives left 250; in a 320-wide
                // parent 350 exceeds 320, so left becomes 220.
                params.leftMargin = ((int) event.getX() - movingView.getWidth() / 2);
                params.topMargin = ((int)event.getY() - movingView.getHeight() / 2);
                if (params.leftMargin + movingView.getWidth() > targetView.getWidth()) {
                    params.leftMargin = targetView.getWidth() - movingView.getWidth();
                } else if (params.leftMargin < 0) {
                    params.leftMargin = 0;
                }
                if (params.topMargin + movingView.getHeight() > targetView.getHeight()) {
                    params.topMargin = targetView.getHeight() - movingView.getHeight();
                } else if (params.topMargin < 0) {
                    params.topMargin = 0;
                }
                view.setLayoutParams(params);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                movingView = (View)event.getLocalState();
                movingView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Returning true, including for ACTION_DRAG_STARTED, keeps the parent receiving the later
        // drop and end events.
        return true;
    }
}
