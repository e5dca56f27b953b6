/*
 * Builds the launcher from MDGuideline's static state, so onCreate loads a guideline before
 * reading its colour, title and tabs. Selecting a tab sets mSection and mNodes, turns the
 * section's element nodes into rows and installs a fresh adapter. A click reads the row's tag back
 * as an index into that same mNodes and passes the node's child texts to the next activity. The
 * static initialLaunch flag makes About appear once and is cleared here.
 */
package org.melvimex.eacviabridgedrecommendations;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The launcher: loads the first guideline of the config and shows each of its sections as an action
 * bar tab with a list of rows. A calculator row opens CalculatorActivity, an algorithm row
 * AlgorithmActivity.
 */
public class MainActivity extends ListActivity implements ActionBar.TabListener {
	/**
	 * mSection and mNodes are set by onTabSelected and read by onListItemClick, so a click always
	 * refers to the list currently shown.
	 */
	String mSection;
	NodeList mNodes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MDGuideline.applicationDidFinishLaunching(this);
		// Fills MDGuideline.guideline and guidelineTabs, which the lines below read.
		MDGuideline.loadGuidelineWithTag(MDGuideline.guidelineList[0].toString());

		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(MDGuideline.mainColor)));
		setTitle(MDGuideline.guideline.get("title"));

		// Adding the first tab in tabs mode selects it, which calls onTabSelected and fills the
		// list before onCreate returns.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String section : MDGuideline.guidelineTabs) {
			// The upper-cased text is only for display; the tag keeps the raw section name that
			// onTabSelected compares, e.g. "calculators" shown as CALCULATORS.
			actionBar.addTab(actionBar.newTab().setText(section.toUpperCase(Locale.getDefault())).setTag(section).setTabListener(this));
		}

		// initialLaunch is static, so About opens once per process, not once per MainActivity;
		// MainActivityTest builds a second launcher and sees nothing started.
		if (MDGuideline.initialLaunch) {
			startActivity(new Intent(this, AboutActivity.class));
			MDGuideline.initialLaunch = false;
		}
	}

	// The text of the node's first child element with this name, or "" when it has none.
	static String textOfChild(Node node, String name) {
		// getElementsByTagName searches all descendants in document order, so a nested element of
		// the same name also counts.
		NodeList children = ((Element) node).getElementsByTagName(name);
		return children.getLength() > 0 ? children.item(0).getTextContent() : "";
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mSection = (String) tab.getTag();
		// Cleared first so that a section other than these two shows an empty list rather than the
		// previous tab's rows.
		mNodes = null;
		if (mSection.equals("calculators")) {
			mNodes = MDGuideline.guidelineCalculatorNodes;
		} else if (mSection.equals("algorithms")) {
			mNodes = MDGuideline.guidelineAlgorithmNodes;
		}

		// Each element node is a row whose tag is its index in the section's node list.
		ArrayList<ListViewCommon> rows = new ArrayList<ListViewCommon>();
		// i counts every child node, including the non-element ones that are skipped, so tags can
		// have gaps: element rows at nodes 1 and 3 get tags 1 and 3.
		for (int i = 0; mNodes != null && i < mNodes.getLength(); i++) {
			Node node = mNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				rows.add(new ListViewItem(textOfChild(node, "title"), textOfChild(node, "detail"), i));
			}
		}
		setListAdapter(new ListViewStandardAdaptor(this, rows));
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position indexes the adapter and the tag indexes mNodes; the two differ whenever
		// non-element nodes were skipped, so the tag is what finds the node.
		Node node = mNodes.item(((ListViewCommon) getListAdapter().getItem(position)).getTag());
		Intent intent = null;
		if (mSection.equals("calculators")) {
			intent = new Intent(this, CalculatorActivity.class);
			intent.putExtra("tag", textOfChild(node, "tag"));
		} else if (mSection.equals("algorithms")) {
			intent = new Intent(this, AlgorithmActivity.class);
			intent.putExtra("filename", textOfChild(node, "filename"));
			intent.putExtra("contents", textOfChild(node, "contents"));
		}
		// Both target activities get the row's title text.
		intent.putExtra("title", textOfChild(node, "title"));
		startActivity(intent);
	}
}
