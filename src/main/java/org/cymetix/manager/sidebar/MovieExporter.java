/*
 * Exports a run of dates from the shared map display as an MP4 movie or an animated GIF, from a
 * sidebar panel. The user enters a start date, an end date, a year step and a file name, and
 * syncUI turns a field red when it does not parse or fails a date check, then refreshes the frame
 * count. Create Movie parses the same fields again and moves the DisplayPosition to the start
 * date. A worker thread then renders the display into one image per frame, labels it, and passes
 * it to one of two writer wrappers picked by file extension, stepping the date forward on the EDT
 * after each frame. setDisplayPosition must be called before an export, because the export and the
 * date defaults both read the DisplayPosition it stores.
 */
package org.cymetix.manager.sidebar;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;

import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.operation.AnimatedGIFWriter;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;

public class MovieExporter extends JPanel implements SidebarFullPane
{
	/**
	 * Builds the controls, then turns the bare default file name into a full path so the first
	 * export has a place on disk to go.
	 */
	public MovieExporter()
	{
		initComponents();
		
		try
		{
			// Puts the user path in front of the default name set in initComponents, so the field
			// ends up holding the directory followed by that name.
			this.jFilenameTextField.setText(IOUtilities.getUserPath() + this.jFilenameTextField.getText());
		}
		catch (IOException ioe)
		{
			// If the user path cannot be read, the suggested path is used as the prefix instead,
			// so the constructor itself never throws.
			this.jFilenameTextField.setText(IOUtilities.getSuggestedUserPath() + this.jFilenameTextField.getText());
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents()
	{
		this.jButton1 = new javax.swing.JButton();
		this.jTitleLabel = new javax.swing.JLabel();
		this.jCountLabel = new javax.swing.JLabel();
		this.jStartDateTextField = new javax.swing.JTextField();
		this.jEndDateTextField = new javax.swing.JTextField();
		this.jLabel1 = new javax.swing.JLabel();
		this.jLabel2 = new javax.swing.JLabel();
		this.jCreateButton = new javax.swing.JButton();
		this.jCloseButton = new javax.swing.JButton();
		this.jEncodingProgressBar = new javax.swing.JProgressBar();
		this.jStepTextField = new javax.swing.JTextField();
		this.jLabel3 = new javax.swing.JLabel();
		this.jLabel4 = new javax.swing.JLabel();
		this.jShowDateCheckBox = new javax.swing.JCheckBox();
		this.jShowDataSourceLayersCheckBox = new javax.swing.JCheckBox();
		this.jFilenameTextField = new javax.swing.JTextField();
		this.jLabel5 = new javax.swing.JLabel();
		this.jFilenameButton = new javax.swing.JButton();
		this.jLabel6 = new javax.swing.JLabel();

		this.jButton1.setText("jButton1");

		this.setMaximumSize(new java.awt.Dimension(295, 32767));
		this.setPreferredSize(new java.awt.Dimension(295, 588));

		this.jTitleLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18));
		this.jTitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		this.jTitleLabel.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/175.png")));
		this.jTitleLabel.setText("Movie Export");
		this.jTitleLabel.setMaximumSize(new java.awt.Dimension(700, 25));
		this.jTitleLabel.setMinimumSize(new java.awt.Dimension(150, 25));

		// This count is replaced once syncUI runs with all three fields readable, and again when
		// an export starts.
		this.jCountLabel.setText("<html><body>200 frames");
		this.jCountLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		this.jCountLabel.setMaximumSize(new java.awt.Dimension(230, 100));
		this.jCountLabel.setMinimumSize(new java.awt.Dimension(43, 30));
		this.jCountLabel.setPreferredSize(new java.awt.Dimension(230, 50));

		// This default date and the end date below are overwritten by setDisplayPosition, which
		// fills both fields from the display's current date.
		this.jStartDateTextField.setText("01/01/1700");
		this.jStartDateTextField.addKeyListener(new java.awt.event.KeyAdapter()
		{
			// Both key events call syncUI. keyTyped is delivered before the typed character is
			// inserted into the field, so the text it sees is one key behind, and keyReleased runs
			// the check again on the updated text.
			@Override
			public void keyReleased(java.awt.event.KeyEvent evt)
			{
				MovieExporter.this.jStartDateTextFieldKeyReleased(evt);
			}

			@Override
			public void keyTyped(java.awt.event.KeyEvent evt)
			{
				MovieExporter.this.jStartDateTextFieldKeyTyped(evt);
			}
		});

		this.jEndDateTextField.setText("01/01/1800");
		this.jEndDateTextField.addKeyListener(new java.awt.event.KeyAdapter()
		{
			@Override
			public void keyReleased(java.awt.event.KeyEvent evt)
			{
				MovieExporter.this.jEndDateTextFieldKeyReleased(evt);
			}

			@Override
			public void keyTyped(java.awt.event.KeyEvent evt)
			{
				MovieExporter.this.jEndDateTextFieldKeyTyped(evt);
			}
		});

		this.jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		this.jLabel1.setText("Start Date");

		this.jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		this.jLabel2.setText("End Date");

		this.jCreateButton.setFont(new java.awt.Font("Helvetica Neue", 1, 16));
		this.jCreateButton.setText("Create Movie");
		this.jCreateButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
		this.jCreateButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				MovieExporter.this.jCreateButtonActionPerformed(evt);
			}
		});

		this.jCloseButton.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png")));
		this.jCloseButton.setToolTipText("Unselect this object and return to searching.");
		this.jCloseButton.setBorderPainted(false);
		this.jCloseButton.setContentAreaFilled(false);
		this.jCloseButton.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		this.jCloseButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		this.jCloseButton.setIconTextGap(0);
		this.jCloseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		this.jCloseButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		this.jCloseButton.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		this.jCloseButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				MovieExporter.this.jCloseButtonActionPerformed(evt);
			}
		});

		// The step is parsed with Integer.parseInt, so only a whole number is accepted here. Text
		// such as "1.5" turns the field red in syncUI and makes an export fail with a
		// configuration error.
		this.jStepTextField.setText("1");
		this.jStepTextField.setToolTipText("Date step per movie frame");
		this.jStepTextField.addKeyListener(new java.awt.event.KeyAdapter()
		{
			@Override
			public void keyReleased(java.awt.event.KeyEvent evt)
			{
				MovieExporter.this.jStepTextFieldKeyReleased(evt);
			}

			@Override
			public void keyTyped(java.awt.event.KeyEvent evt)
			{
				MovieExporter.this.jStepTextFieldKeyTyped(evt);
			}
		});

		this.jLabel3.setText("Step");

		this.jLabel4.setText("year(s) per frame");
		this.jLabel4.setToolTipText("");

		this.jShowDateCheckBox.setSelected(true);
		this.jShowDateCheckBox.setText("Show date in each frame?");

		this.jShowDataSourceLayersCheckBox.setSelected(true);
		this.jShowDataSourceLayersCheckBox.setText("Show data source layers?");

		// The constructor puts a directory path in front of this name. createFileName adds ".mp4"
		// to the name when it ends in neither ".mp4" nor ".gif".
		this.jFilenameTextField.setText("RRMovie.mp4");
		this.jFilenameTextField.setMaximumSize(new java.awt.Dimension(162, Integer.MAX_VALUE));
		this.jFilenameTextField.setMinimumSize(new java.awt.Dimension(162, 26));
		this.jFilenameTextField.setPreferredSize(new java.awt.Dimension(162, 26));

		this.jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		this.jLabel5.setText("File");

		this.jFilenameButton.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/081.png")));
		this.jFilenameButton.setMargin(new java.awt.Insets(0, 14, 0, 14));
		this.jFilenameButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				MovieExporter.this.jFilenameButtonActionPerformed(evt);
			}
		});

		this.jLabel6.setFont(new java.awt.Font("Helvetica Neue", 0, 12));
		this.jLabel6.setText("<html><body>Supports export to .mp4 movie and .gif animation formats.");
		this.jLabel6.setVerticalAlignment(javax.swing.SwingConstants.TOP);

		// A GroupLayout built by the form editor. The horizontal group below places the title and
		// close button on one row, the create button, progress bar and count in an indented
		// column, and the labelled fields in two aligned columns.
		final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addGap(10, 10, 10)
																.addComponent(
																		this.jTitleLabel,
																		javax.swing.GroupLayout.PREFERRED_SIZE,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		javax.swing.GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE).addComponent(this.jCloseButton))
												.addGroup(
														layout.createSequentialGroup()
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																				.addGroup(
																						layout.createSequentialGroup()
																								.addGap(32, 32, 32)
																								.addGroup(
																										layout.createParallelGroup(
																												javax.swing.GroupLayout.Alignment.LEADING,
																												false)
																												.addComponent(
																														this.jCountLabel,
																														javax.swing.GroupLayout.DEFAULT_SIZE,
																														javax.swing.GroupLayout.DEFAULT_SIZE,
																														javax.swing.GroupLayout.PREFERRED_SIZE)
																												.addComponent(
																														this.jCreateButton,
																														javax.swing.GroupLayout.DEFAULT_SIZE,
																														javax.swing.GroupLayout.DEFAULT_SIZE,
																														Short.MAX_VALUE)
																												.addComponent(
																														this.jEncodingProgressBar,
																														javax.swing.GroupLayout.DEFAULT_SIZE,
																														javax.swing.GroupLayout.DEFAULT_SIZE,
																														Short.MAX_VALUE)))
																				.addGroup(
																						layout.createSequentialGroup()
																								.addContainerGap()
																								.addGroup(
																										layout.createParallelGroup(
																												javax.swing.GroupLayout.Alignment.TRAILING,
																												false)
																												.addGroup(
																														javax.swing.GroupLayout.Alignment.LEADING,
																														layout.createSequentialGroup()
																																.addGroup(
																																		layout.createParallelGroup(
																																				javax.swing.GroupLayout.Alignment.TRAILING)
																																				.addComponent(
																																						this.jLabel2,
																																						javax.swing.GroupLayout.PREFERRED_SIZE,
																																						68,
																																						javax.swing.GroupLayout.PREFERRED_SIZE)
																																				.addComponent(
																																						this.jLabel3))
																																.addPreferredGap(
																																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																																.addGroup(
																																		layout.createParallelGroup(
																																				javax.swing.GroupLayout.Alignment.LEADING)
																																				.addGroup(
																																						layout.createSequentialGroup()
																																								.addComponent(
																																										this.jStepTextField,
																																										javax.swing.GroupLayout.PREFERRED_SIZE,
																																										77,
																																										javax.swing.GroupLayout.PREFERRED_SIZE)
																																								.addPreferredGap(
																																										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																																								.addComponent(
																																										this.jLabel4,
																																										javax.swing.GroupLayout.DEFAULT_SIZE,
																																										javax.swing.GroupLayout.DEFAULT_SIZE,
																																										Short.MAX_VALUE))
																																				.addComponent(
																																						this.jEndDateTextField)))
																												.addGroup(
																														javax.swing.GroupLayout.Alignment.LEADING,
																														layout.createSequentialGroup()
																																.addGroup(
																																		layout.createParallelGroup(
																																				javax.swing.GroupLayout.Alignment.TRAILING,
																																				false)
																																				.addGroup(
																																						layout.createSequentialGroup()
																																								.addGap(40, 40, 40)
																																								.addComponent(
																																										this.jLabel5,
																																										javax.swing.GroupLayout.DEFAULT_SIZE,
																																										javax.swing.GroupLayout.DEFAULT_SIZE,
																																										Short.MAX_VALUE))
																																				.addComponent(
																																						this.jLabel1,
																																						javax.swing.GroupLayout.PREFERRED_SIZE,
																																						68,
																																						javax.swing.GroupLayout.PREFERRED_SIZE))
																																.addGap(6, 6, 6)
																																.addGroup(
																																		layout.createParallelGroup(
																																				javax.swing.GroupLayout.Alignment.LEADING,
																																				false)
																																				.addComponent(
																																						this.jLabel6,
																																						javax.swing.GroupLayout.PREFERRED_SIZE,
																																						0,
																																						Short.MAX_VALUE)
																																				.addGroup(
																																						layout.createSequentialGroup()
																																								.addComponent(
																																										this.jFilenameTextField,
																																										javax.swing.GroupLayout.PREFERRED_SIZE,
																																										162,
																																										javax.swing.GroupLayout.PREFERRED_SIZE)
																																								.addPreferredGap(
																																										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																																								.addComponent(
																																										this.jFilenameButton,
																																										javax.swing.GroupLayout.PREFERRED_SIZE,
																																										29,
																																										javax.swing.GroupLayout.PREFERRED_SIZE))
																																				.addComponent(
																																						this.jStartDateTextField))))))
																.addGap(0, 12, Short.MAX_VALUE))).addContainerGap())
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup().addGap(41, 41, 41)
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(this.jShowDataSourceLayersCheckBox,
														javax.swing.GroupLayout.PREFERRED_SIZE, 227,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(this.jShowDateCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, 227,
														javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(23, 23, 23)));
		// From top to bottom: title, create button, progress bar, frame count, file row, format
		// note, start date, end date, step, then the two checkboxes.
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(this.jTitleLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 30,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(this.jCloseButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35,
														javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(23, 23, 23)
								.addComponent(this.jCreateButton)
								.addGap(18, 18, 18)
								.addComponent(this.jEncodingProgressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 23,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(this.jCountLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 48,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(60, 60, 60)
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(this.jFilenameTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 26,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addGroup(
														layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
																.addComponent(this.jLabel5).addComponent(this.jFilenameButton)))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(this.jLabel6, javax.swing.GroupLayout.PREFERRED_SIZE, 43,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(this.jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 19,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(this.jStartDateTextField, javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(this.jLabel2).addComponent(this.jEndDateTextField,
														javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(14, 14, 14)
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(this.jStepTextField, javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(this.jLabel4)
												.addComponent(this.jLabel3)).addGap(40, 40, 40)
								.addComponent(this.jShowDateCheckBox)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(this.jShowDataSourceLayersCheckBox).addGap(120, 120, 120)));
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Starts an export. Field parsing and file name selection happen here on the EDT, and any
	 * failure at that stage is reported as a configuration error. All rendering and encoding run
	 * on a separate thread. Calling syncUI first only recolors the fields: a red field that still
	 * parses, such as an end date in the future, does not stop the export.
	 */
	private void jCreateButtonActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_jCreateButtonActionPerformed
		// Disabling the button stops a second export from starting while one is running. The
		// worker thread turns it back on when it finishes or when it catches an exception, and a
		// setting that can't be read turns it back on at once.
		this.jCreateButton.setEnabled(false);

		// We have to verify that the date text is all good...
		this.syncUI();

		try
		{
			// Our raw filename...
			final String filename = this.createFileName();

			// Our start and end dates have to be readable from text...
			final CalendarDate startDate = CalendarDate.fromString2(this.jStartDateTextField.getText());
			// This is the same parse that syncUI does. Here an unreadable date throws, which jumps
			// to the configuration error handler below and turns the button back on.
			final CalendarDate endDate = CalendarDate.fromString2(this.jEndDateTextField.getText());

			// And our frame step too...
			final int yearstep = Integer.parseInt(this.jStepTextField.getText());

			// Compute the total number of frames...
			final int totalframes = (int) (Math.abs(startDate.getYearDifference(endDate)) / yearstep);

			// The frame count is the absolute year difference divided by the step. With a
			// difference of 100 years and a step of 4, the result is 25. The absolute value means
			// an end date before the start date still gives a positive count.
			this.jEncodingProgressBar.setMaximum(totalframes);
			this.jCountLabel.setText("<html><body>" + totalframes + " total frames.");

			// Force the display to that start date...
			this.dp.addAction(new DisplayPositionAction(startDate), false);

			// Pop encoding of the movie or gif into a separate thread...
			final Thread t = new Thread(() -> {
				// Only the case-insensitive suffix "gif" picks the GIF writer. Any other name gets
				// the MP4 encoder. createFileName has already made sure the name ends in ".mp4" or
				// ".gif".
				final MovieWriterWrapper writer = filename.toLowerCase().endsWith("gif") ? new GIFWriterWrapper() : new MPEGWriterWrapper();

				try
				{
					// init is inside the try block so that an unopenable file shows the File Error
					// dialog. The finally block still calls close, and both wrappers cope with a
					// partly initialised state.
					writer.init(new File(filename));

					// For each frame...
					for (int i = 0; i <= (totalframes + 1); i++)
					{
						// We hold on to the frame number...
						final int i_final = i;

						// Render into a new buffered image...
						final BufferedImage image = ApplicationFrame.getApplicationFrame().getDisplay().renderIntoImage(this.jShowDataSourceLayersCheckBox.isSelected());

						// Label the frame...
						this.annotateImage(image, this.dp.getCalendarDate());

						// Write the frame...
						writer.write(image);

						// Update the UI on the EDT...
						SwingUtilities.invokeLater(() -> {
							// This runs later on the EDT, so i_final is a copy of the loop index
							// taken at this point. The bar's range runs to totalframes, and the
							// loop goes up to totalframes + 1, so the last values lie past that
							// range.
							this.jEncodingProgressBar.setValue(i_final + 1);
							this.jCountLabel.setText("<html><body>" + i_final + " frames encoded out of " + totalframes + " total frames.");
						});

						// Go to the next active view...
						final CalendarDate.Editable date = this.dp.getCalendarDate().toEditableDate().cloneDate();
						// The new year is always worked out from the start year, not the previous
						// frame, so errors never build up. With start 1700, step 5 and i = 3, the
						// year is set to 1715. The day and month are copied from the display's
						// current date.
						date.setYear(startDate.getYear() + i * yearstep);

						// Advance the time...
						SwingUtilities.invokeAndWait(() -> this.dp.addAction(new DisplayPositionAction(date), false));
					}

					// For MP4 this writes the container's closing data. The GIF wrapper does
					// nothing here. Calling it only after the last frame is what makes the file
					// complete.
					writer.finish();

					// invokeAndWait holds the worker until this block has run on the EDT. Because
					// the message dialog is modal, the writer is closed and the display is reset
					// only after the user dismisses it.
					SwingUtilities.invokeAndWait(() -> {
						this.jEncodingProgressBar.setValue(totalframes);
						this.jCountLabel.setText("<html><body>Export complete. All " + totalframes + " total frames encoded.");

						JOptionPane.showMessageDialog(null, "Export complete.", "Export Complete", JOptionPane.INFORMATION_MESSAGE);

						this.jCreateButton.setEnabled(true);
					});
				}
				catch (Exception e)
				{
					// Catches a write failure, a failed rendering, or an interrupted or failed
					// invokeAndWait. The button comes back on through the EDT in every one of
					// these cases.
					e.printStackTrace();

					SwingUtilities.invokeLater(() -> {
						JOptionPane.showMessageDialog(null, e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);

						this.jCreateButton.setEnabled(true);
					});
				}
				finally
				{
					// This runs on success and on failure alike, so the file channel or stream is
					// always released.
					writer.close();
				}

				// Go back to the first frame, on the EDT as the frame steps are...
				SwingUtilities.invokeLater(() -> this.dp.addAction(new DisplayPositionAction(startDate), false));
			});

			// The thread is not stored anywhere, and nothing here can cancel it. The disabled
			// button is the only guard against starting a second export.
			t.start();
		}
		catch (Exception e)
		{
			// Reached when the file name check, a date parse, the step parse or the first display
			// move throws. A DisplayPosition that was never set also ends up here.
			JOptionPane.showMessageDialog(null, e.getMessage(), "Configuration Error", JOptionPane.ERROR_MESSAGE);

			this.jCreateButton.setEnabled(true);
		}
	}// GEN-LAST:event_jCreateButtonActionPerformed

	private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_jCloseButtonActionPerformed
		// Forward this...
		if (this.closeListener != null)
		{
			// Sends the close request to the one registered listener, with this panel as the
			// source, id 0 and the command "Close". If no listener is registered, the click does
			// nothing.
			this.closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
		}
	}// GEN-LAST:event_jCloseButtonActionPerformed

	/**
	 * The six key handlers below only call syncUI again, so the colors and the frame count follow
	 * each edit.
	 */
	private void jStartDateTextFieldKeyTyped(java.awt.event.KeyEvent evt)
	{// GEN-FIRST:event_jStartDateTextFieldKeyTyped
		this.syncUI();
	}// GEN-LAST:event_jStartDateTextFieldKeyTyped

	private void jEndDateTextFieldKeyTyped(java.awt.event.KeyEvent evt)
	{// GEN-FIRST:event_jEndDateTextFieldKeyTyped
		this.syncUI();
	}// GEN-LAST:event_jEndDateTextFieldKeyTyped

	private void jStepTextFieldKeyTyped(java.awt.event.KeyEvent evt)
	{// GEN-FIRST:event_jStepTextFieldKeyTyped
		this.syncUI();
	}// GEN-LAST:event_jStepTextFieldKeyTyped

	private void jStartDateTextFieldKeyReleased(java.awt.event.KeyEvent evt)
	{// GEN-FIRST:event_jStartDateTextFieldKeyReleased
		this.syncUI();
	}// GEN-LAST:event_jStartDateTextFieldKeyReleased

	private void jEndDateTextFieldKeyReleased(java.awt.event.KeyEvent evt)
	{// GEN-FIRST:event_jEndDateTextFieldKeyReleased
		this.syncUI();
	}// GEN-LAST:event_jEndDateTextFieldKeyReleased

	private void jStepTextFieldKeyReleased(java.awt.event.KeyEvent evt)
	{// GEN-FIRST:event_jStepTextFieldKeyReleased
		this.syncUI();
	}// GEN-LAST:event_jStepTextFieldKeyReleased

	/**
	 * Shows a JavaFX save dialog for picking the output file. Platform.runLater needs the JavaFX
	 * runtime to be running already. The dialog runs on the JavaFX thread, and the chosen path is
	 * sent back to Swing on the EDT.
	 */
	private void jFilenameButtonActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_jFilenameButtonActionPerformed
		// The field text is read here, on the EDT, before the work moves to the JavaFX thread, so
		// that Swing is never touched from that thread.
		final String currentFilename = this.jFilenameTextField.getText();

		// pop the modal...
		Platform.runLater(() -> {
			try
			{
				final javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();

				final File currentFile = new File(currentFilename);
				// If the field holds a directory, the dialog opens in it with no file name.
				// Otherwise the dialog opens in the parent directory, if that exists, with the
				// current name filled in.
				if (currentFile.isDirectory())
				{
					chooser.setInitialDirectory(currentFile);
				}
				else
				{
					final File initialDirectory = currentFile.getParentFile();
					if ((initialDirectory != null) && initialDirectory.isDirectory())
					{
						chooser.setInitialDirectory(initialDirectory);
					}
					if (!currentFile.getName().isBlank())
					{
						chooser.setInitialFileName(currentFile.getName());
					}
				}

				// The MP4 filter is added first, so it is the one selected unless the user changes
				// it.
				final javafx.stage.FileChooser.ExtensionFilter mp4Filter = new javafx.stage.FileChooser.ExtensionFilter("MP4 movie files", "*.mp4");
				final javafx.stage.FileChooser.ExtensionFilter gifFilter = new javafx.stage.FileChooser.ExtensionFilter("Animated GIF files", "*.gif");
				chooser.getExtensionFilters().addAll(mp4Filter, gifFilter);

				// Show the save dialog...
				File selectedFile = chooser.showSaveDialog(null);
				// A null result means the user cancelled. The field is then left unchanged.
				if (selectedFile == null)
				{
					return;
				}

				final String selectedFilename = selectedFile.getName().toLowerCase();
				if (!selectedFilename.endsWith(".mp4") && !selectedFilename.endsWith(".gif"))
				{
					// A name without a known extension gets the extension of the selected filter.
					// For example, "clip" chosen with the GIF filter becomes "clip.gif", and with
					// any other filter it becomes "clip.mp4".
					final String extension = chooser.getSelectedExtensionFilter() == gifFilter ? ".gif" : ".mp4";
					selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + extension);
				}

				final File movieFile = selectedFile;
				// Sets the field on the EDT, and uses the absolute path so that createFileName and
				// the exists checks do not depend on the working directory.
				SwingUtilities.invokeLater(() -> this.jFilenameTextField.setText(movieFile.getAbsolutePath()));
			}
			catch (Exception e)
			{
				// Any failure while building or showing the dialog ends up here, and the message
				// is shown on the EDT with this panel as its parent.
				SwingUtilities.invokeLater(
						() -> JOptionPane.showMessageDialog(this, "Could not access your local hard drive.", "File Error", JOptionPane.ERROR_MESSAGE));
			}
		});

	}// GEN-LAST:event_jFilenameButtonActionPerformed

	/**
	 * The display state shared with the rest of the application. Export moves it through the
	 * chosen dates, and setDisplayPosition fills the date fields from it.
	 */
	private DisplayPosition dp = null;

	@Override
	public DisplayPosition getDisplayPosition()
	{
		return this.dp;
	}

	@Override
	public void setDisplayPosition(DisplayPosition dp)
	{
		final DisplayPosition olddp = this.dp;
		this.dp = dp;

		// Set up our defaults...
		this.jStartDateTextField.setText(dp.getCalendarDate().toString());
		// The default end date is 20 years after the display's current date, on the same day and
		// month. For example, a current year of 1700 gives an end year of 1720. The date is cloned
		// first so the display's own date is left untouched.
		CalendarDate.Editable date = dp.getCalendarDate().toEditableDate().cloneDate();
		date.setYear(date.getYear() + 20);
		this.jEndDateTextField.setText(date.toString());

		// Do data verification...
		this.syncUI();
	}

	/*
	 * A listener for close button actions...
	 */
	private ActionListener closeListener = null;

	@Override
	public void addCloseListener(ActionListener listener)
	{
		// Only one close listener is held. Adding a listener replaces the previous one, and
		// removing clears whatever listener is held, whatever argument is passed.
		this.closeListener = listener;
	}

	@Override
	public void removeCloseListener(ActionListener listener)
	{
		this.closeListener = null;
	}

	/*
	 * A listener for resize button actions...
	 */
	private ActionListener resizeListener = null;

	@Override
	public void addResizeListener(ActionListener listener)
	{
		// Stored the same way as the close listener, with one slot that removal clears.
		this.resizeListener = listener;
	}

	@Override
	public void removeResizeListener(ActionListener listener)
	{
		this.resizeListener = null;
	}

	/*
	 * A listener for edit button actions...
	 */
	private SidebarListener editListener = null;

	@Override
	public void addEditListener(SidebarListener listener)
	{
		this.editListener = listener;
	}

	@Override
	public void removeEditListener(SidebarListener listener)
	{
		this.editListener = null;
	}

	/*
	 * Object selections are never blocked...
	 */
	@Override
	public boolean getShouldBlockObjectSelections()
	{
		// Returning false means this pane never stops the user from selecting objects while it is
		// open.
		return false;
	}

	/*
	 * Draw on the image a brief attribution and, optionally, the date...
	 */
	private void annotateImage(BufferedImage image, CalendarDate date)
	{
		// Draws onto the rendered frame itself, so every writer receives the labelled image. The
		// text is always black, however dark the map underneath is.
		final Graphics2D g = image.createGraphics();

		g.setColor(Color.black);
		g.setFont(new java.awt.Font("Helvetica Neue", 0, 14));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// The two attribution lines sit 20 px from the left edge, with baselines 35 px and 20 px
		// above the bottom edge. The positions follow the image height, so any frame size works.
		g.drawString("Copyright Sample Atlas and content contributors", 20, image.getHeight() - 35);
		g.drawString("https://www.sample-atlas.example", 20, image.getHeight() - 20);

		// The checkbox is read from the worker thread for each frame, so changing it during an
		// export affects only the frames rendered after the change.
		if (this.jShowDateCheckBox.isSelected())
		{
			g.setFont(new java.awt.Font("Helvetica Neue", 0, 40));
			g.drawString(date.toString(), 20, 60);
		}
	}

	/*
	 * Sync our UI controls with available data...
	 */
	private void syncUI()
	{
		// Every field is first reset to black, so a field that was red goes back to black once its
		// text becomes valid.
		this.jStartDateTextField.setForeground(Color.black);
		this.jEndDateTextField.setForeground(Color.black);
		this.jStepTextField.setForeground(Color.black);

		try
		{
			final CalendarDate startDate = CalendarDate.fromString2(this.jStartDateTextField.getText());

			try
			{
				final CalendarDate endDate = CalendarDate.fromString2(this.jEndDateTextField.getText());
				// An end date after now or before the start is only colored red. The frame count
				// below is still worked out, and an export still runs.
				if (endDate.after(CalendarDate.NOW))
				{
					this.jEndDateTextField.setForeground(Color.red);
				}
				if (endDate.before(startDate))
				{
					this.jEndDateTextField.setForeground(Color.red);
				}

				try
				{
					// The count is updated only when all three fields parse. A parse failure
					// leaves the previous count and progress bar maximum in place.
					final int yearstep = Integer.parseInt(this.jStepTextField.getText());
					final int totalframes = (int) (Math.abs(startDate.getYearDifference(endDate)) / yearstep);

					// Update the progress bar and text...
					this.jEncodingProgressBar.setMaximum(totalframes);
					this.jCountLabel.setText("<html><body>" + totalframes + " total frames.");
				}
				catch (Exception e_step)
				{
					// A step that fails to parse, or that makes the frame count calculation throw,
					// marks only the step field red.
					this.jStepTextField.setForeground(Color.red);
				}
			}
			catch (Exception e_end)
			{
				this.jEndDateTextField.setForeground(Color.red);
			}
		}
		catch (Exception e_start)
		{
			// If the start date does not parse, the end date and the step are not checked at all,
			// so they stay black whatever they contain.
			this.jStartDateTextField.setForeground(Color.red);
		}
	}

	/*
	 * Create a file name for our movie and return it...
	 */
	private String createFileName() throws IOException
	{
		// If we don't have an extension, we append our mp4...
		if (!this.jFilenameTextField.getText().toLowerCase().endsWith(".mp4") && !this.jFilenameTextField.getText().toLowerCase().endsWith(".gif"))
		{
			// The extension check ignores case, so "Movie.GIF" is kept as it is, and "Movie"
			// becomes "Movie.mp4".
			this.jFilenameTextField.setText(this.jFilenameTextField.getText() + ".mp4");
		}

		// Now, let's test up our file names...
		if (new File(this.jFilenameTextField.getText()).exists())
		{
			// When the name already exists on disk, the code tries the numbers 1 to 25 before the
			// extension: "RRMovie.mp4" becomes "RRMovie1.mp4", then "RRMovie2.mp4", and so on. The
			// first name that does not exist is written back into the field. If all 25 exist, the
			// name is left as it is.
			for (int i = 1; i <= 25; i++)
			{
				// Create the test name...
				final String testfilename = this.jFilenameTextField.getText().replace(".mp4", i + ".mp4").replace(".gif", i + ".gif");

				// Can we use this one?
				if (!new File(testfilename).exists())
				{
					// The chosen name is shown in the field, so the user sees where the export
					// went, and the next export starts its check from this name.
					this.jFilenameTextField.setText(testfilename);
					break;
				}
			}
		}

		// Returns the field text, so the caller and the UI both hold the same final name.
		return this.jFilenameTextField.getText();
	}

	/**
	 * Wraps an output format behind one call order: init once, write once per frame, finish after
	 * the last frame, then close. close is also called when an earlier step threw.
	 */
	private interface MovieWriterWrapper
	{
		/**
		 * Start metadata. Prepare outputs...
		 * 
		 * @param file
		 *            -
		 * @throws IOException
		 */
		void init(File file) throws IOException;

		/**
		 * Write a single image frame...
		 * 
		 * @param image
		 *            -
		 * @throws IOException
		 */
		void write(BufferedImage image) throws IOException;

		/**
		 * Write final metadata for the movie...
		 * 
		 * @throws IOException
		 */
		void finish() throws IOException;

		/**
		 * Call final close...
		 */
		void close();
	}

	/**
	 * Writes frames to an animated GIF. The stream is opened in init, but the GIF writer is
	 * created only when the first frame arrives.
	 */
	private class GIFWriterWrapper implements MovieWriterWrapper
	{
		ImageOutputStream output = null;
		AnimatedGIFWriter writer = null;

		@Override
		public void init(File file) throws IOException
		{
			this.output = new FileImageOutputStream(file);
		}

		@Override
		public void write(BufferedImage image) throws IOException
		{
			if (this.writer == null)
			{
				// The writer needs the image type when it is created, so it waits for the first
				// frame and takes the type from it. Every later frame is written with that same
				// setting.
				this.writer = new AnimatedGIFWriter(this.output, image.getType(), 250, true);
			}

			this.writer.writeToSequence(image);
		}

		@Override
		public void finish() throws IOException
		{
			// no-op
		}

		@Override
		public void close()
		{
			try
			{
				// Both fields are checked for null, so close works after a failed init and after
				// zero frames. The GIF writer is closed before the stream it writes to.
				if (this.writer != null)
				{
					this.writer.close();
				}
				if (this.output != null)
				{
					this.output.close();
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Encodes frames into an MP4 file through jcodec's AWT sequence encoder, writing to an NIO
	 * channel.
	 */
	private class MPEGWriterWrapper implements MovieWriterWrapper
	{
		SeekableByteChannel output = null;
		AWTSequenceEncoder encoder = null;

		@Override
		public void init(File file) throws IOException
		{
			this.output = NIOUtils.writableChannel(file);
			// Rational.R(5, 1) gives the encoder a frame rate of 5 frames per second.
			this.encoder = new AWTSequenceEncoder(this.output, Rational.R(5, 1));
		}

		@Override
		public void write(BufferedImage image) throws IOException
		{
			// Trim off any excess row or column width of the image so that it can be encoded...
			if (((image.getWidth() & 0x1) == 1) || ((image.getHeight() & 0x1) == 1))
			{
				// An odd width or height loses its last column or row. For example, 1001×600
				// becomes 1000×600, and 800×599 becomes 800×598.
				image = image.getSubimage(0, 0, image.getWidth() - (image.getWidth() & 0x1), image.getHeight() - (image.getHeight() & 0x1));
			}

			this.encoder.encodeImage(image);
		}

		@Override
		public void finish() throws IOException
		{
			this.encoder.finish();
		}

		@Override
		public void close()
		{
			// The channel is closed quietly, so an error here is not reported.
			NIOUtils.closeQuietly(this.output);
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButton1;
	private javax.swing.JButton jCloseButton;
	private javax.swing.JLabel jCountLabel;
	private javax.swing.JButton jCreateButton;
	/**
	 * The progress bar's maximum is set to the frame count by both syncUI and the export. During
	 * an export its value is the number of frames encoded so far.
	 */
	private javax.swing.JProgressBar jEncodingProgressBar;
	private javax.swing.JTextField jEndDateTextField;
	private javax.swing.JButton jFilenameButton;
	private javax.swing.JTextField jFilenameTextField;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JCheckBox jShowDataSourceLayersCheckBox;
	private javax.swing.JCheckBox jShowDateCheckBox;
	private javax.swing.JTextField jStartDateTextField;
	private javax.swing.JTextField jStepTextField;
	private javax.swing.JLabel jTitleLabel;
	// End of variables declaration//GEN-END:variables
}
