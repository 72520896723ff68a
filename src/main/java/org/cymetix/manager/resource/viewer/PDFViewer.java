/*
 * Shows a PDF data source in an ICEpdf viewer panel driven by the SwingController that the data
 * source supplies. The constructor configures the controller and builds the panel through a
 * SwingViewBuilder. Its toolbar hook returns a custom toolbar: an optional DOI label, zoom buttons
 * and combo, a go-to-page button and two single-page view toggles. Its status hook returns an
 * empty panel. The constructor then sets view type and zoom and installs key bindings and a link
 * annotation callback, and ensureRecordVisible reads the layout's page range and shows its first
 * page.
 */
package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.icepdf.ri.common.ComponentKeyBinding;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.cymetix.manager.resource.collection.DOI;
import org.cymetix.manager.resource.collection.DOILabel;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.type.PDF;

public class PDFViewer extends DataSourceViewerComponent<PDF> {
	
	private SwingController controller;

	public PDFViewer(PDF datasource) {

		setDataSource(datasource);
		
		// Build a panel to be displayed to the PDF document. 
		setLayout(new BorderLayout());
		// Every toolbar control and view setting below acts on this controller, so it must be
		// assigned before the builder is created.
		this.controller = datasource.controller();

		// turn off the SwingControllers buildin tool bars and set our
		// own new toolbar.
		controller.setToolBarVisible(false);

		// Now build a new toolbar
		controller.setPageViewMode(2, true);
		// The two overrides take effect when buildViewerPanel is called below, since the builder
		// asks for the toolbar and the status panel while assembling the viewer.
		SwingViewBuilder factory = new SwingViewBuilder(controller) {
			@Override
			public JToolBar buildCompleteToolBar(boolean hasToolBarControls) {
				JToolBar t = new JToolBar();
				
				// The DOI label and its separator appear only when the data source yields a
				// citation source, which is cast to DOI.
				datasource.toCitationSource().ifPresent(doi -> {
					t.add(new DOILabel((DOI) doi));
					t.add(new JSeparator(SwingConstants.VERTICAL));
				});
						
				JButton jZI = buildZoomInButton();
				// The stock icon is replaced and the pressed and rollover icons are cleared, so
				// the same image shows in every button state.
				jZI.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png")));
				jZI.setPressedIcon(null);
				jZI.setRolloverIcon(null);
				jZI.setMargin(new Insets(6, 14, 6, 14));
				jZI.setContentAreaFilled(true);
				jZI.setMinimumSize(new Dimension(40, 40));
				t.add(jZI);
				
				JComboBox<String> jZCB = buildZoomCombBox();
				// Equal preferred and maximum sizes stop the toolbar from stretching the combo
				// across spare width.
				jZCB.setPreferredSize(new Dimension(75, 30));
				jZCB.setMaximumSize(new Dimension(75, 30));
				t.add(jZCB);
				
				
				JButton jZO = buildZoomOutButton();
				jZO.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/013.png")));
				jZO.setPressedIcon(null);
				jZO.setRolloverIcon(null);
				jZO.setMargin(new Insets(6, 14, 6, 14));
				jZO.setContentAreaFilled(true);
				t.add(jZO);

				t.add(new JSeparator(SwingConstants.VERTICAL));
				
				JButton jGoTo = new JButton("GOTO...");
				jGoTo.setMargin(new Insets(6, 6, 6, 6));
				jGoTo.setToolTipText("Go to a specific page number within the PDF.");
				// This menu item is never placed in a menu; doClick fires its action, so the plain
				// button reuses the builder's go-to-page action.
				JMenuItem jGoTo1 = buildGoToPageMenuItem();
				(jGoTo).addActionListener(e -> {
					jGoTo1.doClick();
				});
				t.add(jGoTo);

				JToggleButton jSPc = buildPageViewSinglePageConToggleButton();
				jSPc.setBorder(null);
				t.add(jSPc);
				
				JToggleButton jSPn = buildPageViewSinglePageNonConToggleButton();
				jSPn.setBorder(null);
				t.add(jSPn);

				return t;
			}
			
			@Override
			public JPanel buildStatusPanel() {
				// An empty panel takes the place of the stock status bar.
				return new JPanel();
			}
		};
		
		final JPanel jPDFViewer = factory.buildViewerPanel();

		// hide the standard tool bar that ships with ICEpdf via an API call
		controller.setToolBarVisible(false);

		controller.getDocumentViewController().setViewType(2);
		controller.setZoom(1.0f);

		// add key bindings and interactive mouse link annotation support via callback
		ComponentKeyBinding.install(controller, jPDFViewer);
		controller.getDocumentViewController().setAnnotationCallback(
				new MyAnnotationCallback(controller.getDocumentViewController()));

		add(jPDFViewer, BorderLayout.CENTER);
		
		
		// Every record and position maps to the same point, (200, 100).
		coordinateConverter = (position, recordnumber) -> new Point(200,100);
				
	}
	
	
	Point p = new Point(200, 100);
		
	
	/**
	 * Shows the first page of the layout's page range. The record number and position are not used yet.
	 */
	@Override
	public void ensureRecordVisible(int recordnumber, RecordPosition position) {

        // Fails fast with a NullPointerException when no layout has been set on the data source.
        Objects.requireNonNull(datasource.layout(), "UI must inject a layout.");

		// A missing page-range field gives page 0, and a negative start is raised to 0, e.g. -3
		// becomes 0.
		int startPage = datasource.layout()
				.global(DataLayout.PageRangeGlobalField.class)
				.map(f -> f.startingFromPage)
				.map(p -> Math.max(p, 0))
				.orElse(0);
		
		int stopPage  = datasource.layout()
				.global(DataLayout.PageRangeGlobalField.class)
				.map(f -> f.finishingOnPage)
				.map(p -> Math.max(p, 0))
				.map(p -> p < 0 ? 10_000_000 : p)
				.orElse(346);

		controller.showPage(startPage);
		
	}
	

}
