/*
 * Models one plain list row and binds it to a new or recycled row view. getView reads the text's
 * leading "N. " prefix, for numbers 1 to 11, to decide whether to show a numbered badge and strip
 * that prefix, and it hides the detail line when the detail is empty.
 */
package org.melvimex.eacviabridgedrecommendations;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ListViewItem implements ListViewCommon {
    private final String text;
    private final String detail;
    public final int tag;

    public ListViewItem(String text, String detail, int tag) {
        this.text = text;
        this.detail = detail;
        this.tag = tag;
    }

    @Override
    public int getTag() {
        return tag;
    }


    /**
     * True only for the prefixes "1. " to "11. ", so "12. Rest" or "1.Rest" (no space) is treated
     * as unnumbered; "10. " fails the "1. " test because its second character is '0'.
     */
    private boolean isCellNumbered() {
        return text.startsWith("1. ")||text.startsWith("2. ")||text.startsWith("3. ")||text.startsWith("4. ")||text.startsWith("5. ")||text.startsWith("6. ")||text.startsWith("7. ")||text.startsWith("8. ")||text.startsWith("9. ")||text.startsWith("10. ")||text.startsWith("11. ");
    }

    private String trimNumber(String text) {
        // Removes the number, dot and space, e.g. "10. Aspirin" becomes "Aspirin"; it covers the
        // same 1 to 11 range that isCellNumbered accepts.
        return text.replaceFirst("^(11|10|[1-9])\\. ", "");
    }

    // *******************
    // * Adaptor methods *
    // *******************

    @Override
    public int getViewType() {
        return ListViewStandardAdaptor.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        // A recycled view keeps the badge and visibility of whatever item used it before, so both
        // branches below reset every widget.
        if (convertView == null) {
            view = inflater.inflate(R.layout.listview_item, null);
        }
        else {
            view = convertView;
        }
        
        ImageView imageView = view.findViewById(R.id.imageView);
        TextView textLabel = view.findViewById(R.id.textLabel);
        TextView detailLabel = view.findViewById(R.id.detailLabel);
        
        // The chain checks the same prefixes as isCellNumbered, so one drawable is always set,
        // e.g. "3. Dose" shows numbereditem3 with the label "Dose".
        if(isCellNumbered()) {
            if(text.startsWith("1. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem1);
		    } else if(text.startsWith("2. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem2);
		    } else if(text.startsWith("3. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem3);
		    } else if(text.startsWith("4. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem4);
		    } else if(text.startsWith("5. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem5);
		    } else if(text.startsWith("6. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem6);
		    } else if(text.startsWith("7. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem7);
		    } else if(text.startsWith("8. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem8);
		    } else if(text.startsWith("9. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem9);
		    } else if(text.startsWith("10. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem10);
		    } else if(text.startsWith("11. ")) {
		        imageView.setBackgroundResource(R.drawable.numbereditem11);
		    }
            
            imageView.setVisibility(View.VISIBLE);
            
            textLabel.setText(trimNumber(text));
        } else {
            // GONE lets the label take the image's space.
            imageView.setVisibility(View.GONE);
            
            textLabel.setText(text);
        }

        detailLabel.setText(detail);
        
        // An empty detail collapses the row to one line; VISIBLE must be restored for recycled
        // views where it was hidden.
        if(detail.equals("")) {
            detailLabel.setVisibility(View.GONE);
        } else {
            detailLabel.setVisibility(View.VISIBLE);
        }
        
        return view;
    }
}
