/*
 * Shows the current device's fault tree as a drill-down list with a breadcrumb trail.
 * createFaultTree follows a chain from device information to content package, then to the language
 * file and the structure file, and stores the parsed nodes in the static m_nodes. loadFaultTree
 * shows either the not-found text or the children of the selected node. Row and breadcrumb taps
 * both go through setSelectedNode, which keeps the trail held by Node in step with the selection.
 * onStart registers this fragment with the controllers and onStop removes it. newApplicationMode
 * rebuilds everything when the mode or the device changes.
 */
package nl.peldevel.servicetoolapp.ui.documentation;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.ui.subscreens.SubscreenFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.documentation.data.Node;
import nl.peldevel.servicetoolapp.util.documentation.parser.FaulTreeNodeParser;
import nl.peldevel.servicetoolapp.util.documentation.parser.FaultTreeLanguageFileParser;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class FaultTreeFragment extends SubscreenFragment implements View.OnClickListener,
		ConnectionStatusListener, DeviceStateListener, BatteryStatusListener,AppModeListener, InvalidGatewayListener, ObdOutOfDateListener
{
	private MainActivity m_activity;
	private FaultTreeLanguageFileParser m_faultTreeLanguageParser;
	private LanguageParser m_languageParser;
	private BrandingParser m_brandingParser;
	/**
	 * Static, so every instance shares it and getNodeByNameNumber reads it. createFaultTree
	 * replaces it only once the structure stream opens, so any earlier failing step leaves the
	 * previous nodes in place.
	 */
	private static List<Node>m_nodes = new ArrayList<Node>();
	private RelativeLayout m_colorBar;
	private RelativeLayout m_topSection;
	private TextView m_statusText;
	private TextView m_subStatusText;
	private Button m_statusHelpButton;
	private TextView m_connectedDeviceText;
	private Button m_statusExpandButton;
	private ProgressBar m_connectionInProgressIndicator;
	private LinearLayout m_breadcrumbContainer;
	private TextView m_parentTitle;
	private ListView m_listView;
	private TextView m_faultTreeNotFoundText;
	private View m_midSectionView;
	/**
	 * Set by createFaultTree and read by loadFaultTree to choose between the not-found text and
	 * the tree views.
	 */
	private boolean m_faultTreeNotFound = false;
	/**
	 * The node whose children fill the list. It stays null until the first selection, and because
	 * the instance is retained it survives view recreation.
	 */
	private Node m_selectedNode = null;
	private FaultTreeNodeListAdapter faultTreeNodeListAdapter;
	/**
	 * Mode and device information seen at the last newApplicationMode call, kept to detect a
	 * change on the next call.
	 */
	private AppModeController.ApplicationMode m_currentAppMode;
	private DeviceInformation m_currentDeviceInformation;
	private ImageView m_batteryImage;
	private ImageView m_batteryChargeImage;
	private TextView m_batteryChargeText;

	/**
	 * Linear scan that returns the first node whose name number equals the argument. It returns
	 * null when nothing matches or m_nodes is empty.
	 */
	public static Node getNodeByNameNumber(String nodeNumber)
	{
		Node node = null;

		Iterator<Node>it = m_nodes.iterator();
		while(it.hasNext())
		{
			Node n = it.next();
			if(n.getNodeNameNumber().equals(nodeNumber))
			{
				node = n;
				break;
			}
		}

		return node;
	}

	/**
	 * Must run before onCreateView, which uses m_activity for the title and for inflating
	 * breadcrumbs.
	 */
	public void setActivity(MainActivity activity)
	{
		m_activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained instance is not recreated on configuration changes, so createFaultTree is not
		// rerun; only onCreateView rebinds the views.
		setRetainInstance(true);
		createFaultTree();
	}

	/**
	 * Each link in the chain can fail: missing device information, no package, no language file or
	 * no structure file. Any failure sets m_faultTreeNotFound and stops there. The language file
	 * is parsed before the structure stream is opened.
	 */
	private void createFaultTree()
	{
		m_faultTreeLanguageParser = MainApplication.getMainApplication().getFaultTreeLanguageFileParser();
		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
		m_faultTreeNotFound = false;

		faultTreeNodeListAdapter = new FaultTreeNodeListAdapter();

		final DeviceInformation deviceInformation = MainApplication.getMainApplication().getConfigurationProvider().getDeviceInformation();

		if(deviceInformation == null)
		{
			m_faultTreeNotFound = true;
		}
		else
		{
			final String deviceIdentifier = deviceInformation.getDeviceIdentifier();
			final String df = deviceInformation.getdF();
			final String du = deviceInformation.getdU();

			nl.peldevel.servicetoolapp.util.storage.data.Package elementPackage = MainApplication.getMainApplication().getContentManager().getPackage(deviceIdentifier, df, du);
			if (elementPackage == null)
			{
				m_faultTreeNotFound = true;
			}
			else
			{
				final String path = elementPackage.getLocalUrl();

				// Each path is the package's local URL plus "." plus the property value; for
				// example, URL "pkg/" with property "/tree.xml" gives "pkg/./tree.xml". A missing
				// property is formatted as "null".
				final String faultTreeLanguageLocation = String.format(".%s", ((String)deviceInformation.getProperties().get("faulttree.language")));
				final String faultTreeLocation = String.format(".%s", ((String)deviceInformation.getProperties().get("faulttree.structure")));
				InputStream languageInputStream = MainApplication.getMainApplication().getAssetProvider().inputStreamFromExternalFile(path + faultTreeLanguageLocation);
				if(languageInputStream == null)
				{
					m_faultTreeNotFound = true;
				}
				else
				{
					m_faultTreeLanguageParser.parseLanguageFile(languageInputStream);

					InputStream stream = MainApplication.getMainApplication().getAssetProvider().inputStreamFromExternalFile(path + faultTreeLocation);
					if(stream == null)
					{
						m_faultTreeNotFound = true;
					}
					else
					{
						FaulTreeNodeParser parser = new FaulTreeNodeParser(stream);
						m_nodes = parser.getNodes();
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_faulttree, container, false);
		m_colorBar = (RelativeLayout) view.findViewById(R.id.colorBar);
		m_topSection = (RelativeLayout) view.findViewById(R.id.topSection);
		m_statusText = (TextView) view.findViewById(R.id.statusView);
		m_subStatusText = (TextView) view.findViewById(R.id.subStatusView);
		m_statusHelpButton = (Button) view.findViewById(R.id.statusHelpButton);
		m_connectedDeviceText = (TextView) view.findViewById(R.id.connectedDeviceText);
		m_statusExpandButton = (Button) view.findViewById(R.id.statusExpandButton);
		m_connectionInProgressIndicator = (ProgressBar) view.findViewById(R.id.connectionInProgressIndicator);
		m_breadcrumbContainer = (LinearLayout) view.findViewById(R.id.breadcrumbContainer);
		m_parentTitle = (TextView) view.findViewById(R.id.parent_name);
		m_listView = (ListView) view.findViewById(R.id.listView1);
		m_faultTreeNotFoundText = (TextView) view.findViewById(R.id.fault_tree_not_found);
		m_midSectionView = view.findViewById(R.id.midSection);
		m_batteryImage = (ImageView) view.findViewById(R.id.batteryImage);
		m_batteryChargeImage = (ImageView) view.findViewById(R.id.batteryChargeImage);
		m_batteryChargeText = (TextView) view.findViewById(R.id.batteryText);

		// Only the expand button uses this fragment as click listener; onClick dispatches on it.
		m_statusExpandButton.setOnClickListener(this);

		m_activity.setTitle(m_title);

		// Needs the views bound above, since it sets visibility and the adapter on them.
		loadFaultTree();

		return view;
	}

	private void loadFaultTree()
	{
		// The adapter comes from createFaultTree, so a rebuilt view reuses the same adapter
		// instance.
		m_listView.setAdapter(faultTreeNodeListAdapter);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping a leaf leaves the selection unchanged, because setSelectedNode only
				// switches to nodes that have children.
				final Node node = (Node) parent.getItemAtPosition(position);
				setSelectedNode(node);
			}
		});

		m_faultTreeNotFoundText.setText(m_languageParser.textForId("5028"));

		if(m_faultTreeNotFound)
		{
			m_faultTreeNotFoundText.setVisibility(View.VISIBLE);
			m_parentTitle.setVisibility(View.INVISIBLE);
			m_breadcrumbContainer.setVisibility(View.INVISIBLE);
			m_listView.setVisibility(View.INVISIBLE);
			m_midSectionView.setVisibility(View.INVISIBLE);
		}
		else
		{
			m_faultTreeNotFoundText.setVisibility(View.INVISIBLE);
			m_parentTitle.setVisibility(View.VISIBLE);
			m_breadcrumbContainer.setVisibility(View.VISIBLE);
			m_listView.setVisibility(View.VISIBLE);
			m_midSectionView.setVisibility(View.VISIBLE);
		}

		// The first view starts at the root node "faulttree". A recreated view re-shows the
		// retained node and redraws the breadcrumbs into the new container.
		if (m_selectedNode == null)
		{
			final Node node = getNodeByNameNumber("faulttree");
			setSelectedNode(node);
		}
		else
		{
			setSelectedNode(m_selectedNode);
			View breadcrumb = createBreadcrumbView(m_breadcrumbContainer,  R.layout.breadcrumb_item_faulttree);
			breadcrumb.requestLayout();
		}
	}

	/**
	 * Takes MainActivity, so it overloads rather than overrides the framework callback and runs
	 * only when called with that type.
	 */
	public void onAttach(MainActivity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Skips registration when the fragment is not attached.
		if(!this.isAdded())
			return;

		MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
		MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
		// Requested after the listeners are set, so this fragment is already registered when the
		// update is sent.
		MainApplication.getMainApplication().getController().sendConnectionUpdate();
		MainApplication.getMainApplication().getAppModeController().setAppModeListener(this);

		setupViews();

		// On the first start m_currentDeviceInformation is still null, so this call reloads the
		// tree and resets the selection to the root. It runs synchronously here because onStart is
		// already on the UI thread.
		newApplicationMode(MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode());

		// Refills the list from the current selection and recomputes its height, since the list
		// view may have been rebound.
		if(m_selectedNode != null)
		{
			faultTreeNodeListAdapter.setData(m_selectedNode.getSubNodes());
			layoutListView();
		}
	}

	@Override
	public void onStop()
	{
		// Mirrors the registrations made in onStart.
		MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
		MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
		MainApplication.getMainApplication().getAppModeController().removeAppModeListener(this);

		super.onStop();
	}

	/**
	 * Gives the list an explicit height that fits every row. Each row adds (wrapped lines + 1) *
	 * 20 + 40 dp. For example, density 2 and 720 px width give dpWidth 360. A label 500 px wide
	 * gives 500 / 336 = 1.49, truncated to 1, so the row needs 80 dp. Two such rows give p = 160
	 * and a height of 320 px. An empty adapter gives height 0.
	 */
	private void layoutListView()
	{
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density  = getResources().getDisplayMetrics().density;
		float dpWidth  = outMetrics.widthPixels / density;

		// Text is measured at 19 sp, converted to pixels.
		final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, getResources().getDisplayMetrics());
		//We need to determine how much pixels the listView needs and resize
		int p = 0;
		for(int i=0;i<faultTreeNodeListAdapter.getCount();i++)
		{
			Node n = faultTreeNodeListAdapter.getItem(i);

			Rect bounds = new Rect();
			Paint textPaint = new Paint();
			textPaint.setTextSize(size);
			textPaint.getTextBounds(n.getNodeNameText(), 0, n.getNodeNameText().length(), bounds);
			double rWidth = Math.ceil(bounds.width());

			// The label width is divided by the screen width less 24 to estimate how many extra
			// lines the text wraps onto.
			double rowX = rWidth / (dpWidth-(24));

			p += (((int) rowX) + 1) * 20 + 40;
		}

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_listView.getLayoutParams();
		lp.height = (int) (p * density);

		m_listView.setLayoutParams(lp);
	}

	@Override
	public void onClick(View v)
	{
		if(v == m_statusExpandButton)
		{
			expandButtonClicked();
		}
	}

	/**
	 * Logs the number and text of each non-null child at error level under the "faulttree" tag. A
	 * null child list logs nothing.
	 */
	private void printNode(Node node)
	{
		if(node.getSubNodes() != null)
		{
			for(Node n : node.getSubNodes())
			{
				if(n != null)
				{
					String nodeName = n.getNodeNameNumber();
					String nodeDescription = n.getNodeNameText();

					Log.e("faulttree", "SUB = " + nodeName + " " + nodeDescription);
				}
			}
		}
	}

	/**
	 * Null is ignored. A node without children only triggers printNode of the current selection.
	 * The list and title change only when the resulting selection has children.
	 */
	private void setSelectedNode(Node sNode)
	{
		if(sNode == null)
			return;

		if(m_selectedNode != null)
		{
			// Pushes the old selection onto the trail only when moving to a different node that
			// has children. Re-selecting the same node, as loadFaultTree does, adds no duplicate
			// crumb.
			if( !m_selectedNode.getNodeNameNumber().equals(sNode.getNodeNameNumber()) && (sNode.getSubNodesCount() > 0) )
			{
				m_selectedNode.addToTrail();
				View breadcrumb = createBreadcrumbView(m_breadcrumbContainer,  R.layout.breadcrumb_item_faulttree);
				breadcrumb.requestLayout();
			}
		}

		// The first selection is taken even when it has no children, so m_selectedNode is never
		// null below this point.
		if(m_selectedNode == null || sNode.getSubNodesCount() > 0)
			m_selectedNode = sNode;

		String nodeDescription = null;

		// The root gets its title from the language text and is removed from the trail, so the
		// root itself never shows as a crumb.
		if(m_selectedNode.getNodeNameNumber().equals("faulttree"))
		{
			nodeDescription = m_languageParser.textForId("1971");
			m_selectedNode.removeFromTrail();
			View breadcrumb = createBreadcrumbView(m_breadcrumbContainer,  R.layout.breadcrumb_item_faulttree);
			breadcrumb.requestLayout();
		}
		else
		{
			nodeDescription = m_selectedNode.getNodeNameText();
		}

		List<Node>l = m_selectedNode.getSubNodes();

		if(m_selectedNode.getSubNodesCount() > 0)
		{
			m_parentTitle.setText(nodeDescription);
			faultTreeNodeListAdapter.setData(l);
			layoutListView();
		}

		printNode(m_selectedNode);
	}

	/**
	 * Clears the container and inflates one item per node in Node's trail. It returns the
	 * container itself, so the callers' requestLayout applies to the whole bar.
	 */
	private View createBreadcrumbView(LinearLayout breadcrumbcontainerLayout, int breadcrumbLayout)
	{
		breadcrumbcontainerLayout.removeAllViews();

        List<Node> traceNodes = Node.getBreadcrumbTrailNodes();
        for (Node node : traceNodes)
        {
			LayoutInflater inflater = LayoutInflater.from(m_activity);
			LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.breadcrumb_item_faulttree, null);
			TextView categoryNameText = (TextView) rl.findViewById(R.id.name);
			categoryNameText.setText(node.getNodeNameText());
			// The tag carries the node so the shared click handler knows which crumb was tapped.
			categoryNameText.setTag(node);
			categoryNameText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Selecting first may push the current node onto the trail. The tapped
						// node's removeFromTrail then updates the trail before the bar is redrawn
						// from it.
						Node breadCrumbNode = (Node) v.getTag();
						setSelectedNode(breadCrumbNode);
						breadCrumbNode.removeFromTrail();
						View breadcrumb = createBreadcrumbView(m_breadcrumbContainer,  R.layout.breadcrumb_item_faulttree);
						breadcrumb.requestLayout();
					}
				});
			breadcrumbcontainerLayout.addView(rl);
        }

        return breadcrumbcontainerLayout;
	}

	@Override
	public void newApplicationMode(final AppModeController.ApplicationMode applicationMode)
	{
		// Hops to the UI thread because the controller may call this from elsewhere, and the body
		// touches views.
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Offline mode sets the offline status text and hides the progress indicator.
				if(applicationMode.equals(AppModeController.ApplicationMode.OFFLINE_MODE))
				{
					m_statusText.setText(m_languageParser.textForId("1986"));
					m_connectionInProgressIndicator.setVisibility(View.INVISIBLE);
				}

				// Rebuilds when no device information has been recorded yet, when the mode
				// differs, or when the app mode controller's device information differs. Clearing
				// m_selectedNode makes loadFaultTree start again at the root.
				if(m_currentDeviceInformation == null || !applicationMode.equals(m_currentAppMode) || !m_currentDeviceInformation.equals(MainApplication.getMainApplication().getAppModeController().getCurrentDeviceInformation()))
				{
					m_selectedNode = null;
					createFaultTree();
					loadFaultTree();
				}

				// Recorded after the comparison so the next call compares against this call's
				// values.
				m_currentAppMode = applicationMode;
				m_currentDeviceInformation = MainApplication.getMainApplication().getAppModeController().getCurrentDeviceInformation();
			}
		});
	}

	/**
	 * These hooks hand the base class the views bound in onCreateView, so they return null before
	 * it runs.
	 */
	@Override
	protected Activity getOwnActivity()
	{
		return m_activity;
	}

	@Override
	protected RelativeLayout getTopSection()
	{
		return m_topSection;
	}

	@Override
	protected TextView getStatusText()
	{
		return m_statusText;
	}

	@Override
	protected TextView getSubStatusText()
	{
		return m_subStatusText;
	}

	@Override
	protected Button getStatusHelpButton()
	{
		return m_statusHelpButton;
	}

	@Override
	protected TextView getConnectedDeviceText()
	{
		return m_connectedDeviceText;
	}

	@Override
	protected Button getStatusExpandButton()
	{
		return m_statusExpandButton;
	}

	@Override
	protected ProgressBar getConnectionInProgressIndicator()
	{
		return m_connectionInProgressIndicator;
	}

	@Override
	protected ImageView getBatteryImage()
	{
		return m_batteryImage;
	}

	@Override
	protected ImageView getBatteryChargeImage()
	{
		return m_batteryChargeImage;
	}

	@Override
	protected TextView getBatteryChargeText()
	{
		return m_batteryChargeText;
	}

	@Override
	protected LanguageParser getLanguageParser()
	{
		return m_languageParser;
	}

	@Override
	protected RelativeLayout getColorBar()
	{
		return m_colorBar;
	}

	@Override
	protected BrandingParser getBrandingParser()
	{
		return m_brandingParser;
	}

	/**
	 * Left empty; the tree is reloaded through newApplicationMode instead.
	 */
	@Override
	public void reloadData()
	{
	}

	@Override
	public String getIcon()
	{
		return "menu_faulttree";
	}
}
