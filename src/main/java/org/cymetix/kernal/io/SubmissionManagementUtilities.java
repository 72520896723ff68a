package org.cymetix.kernal.io;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.file.SubmissionDraft;
import org.cymetix.kernal.io.file.SubmissionFile;
import org.cymetix.kernal.io.operation.XMLFactoidRepair;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.kernal.util.RecentListPersistent;
import org.cymetix.manager.sidebar.WorldSidebar;
import org.cymetix.manager.sidebar.action.SidebarActions;

public class SubmissionManagementUtilities
{

	/** IDs of submissions sent to the web site whose status still needs to be synced. */
	private static final RecentListPersistent<Submission.ID> ID_VALUES_TO_SYNC = 
			new RecentListPersistent<>(IOUtilities.getPreferences(SubmissionManagementUtilities.class), 10, Submission.ID.class);

	/** Submits a draft of the user's MyFactoids.xml file to the web site. */
	public static synchronized void submit() throws IOException
	{
		// The ID is recorded before the background sync is scheduled, so its first run already
		// sees it. With 15 tries at one-minute spacing, status is checked from one to fifteen
		// minutes after submitting.
		World world = Directory.getCurrentWorld();
		
		// Create a draft of MyFactoids.xml
		SubmissionDraft draftSubmission = 
				world.persistence().myFactoidsXMLFile().createDraftSubmission();
		
		// Submit this draft to the server
		WebSite.submit(draftSubmission);

		// Remember the submission's ID to sync its status later
		ID_VALUES_TO_SYNC.add(draftSubmission.getID());

		// After a delay, get the status again, looking for a change in status
		syncSubmissionStatusInBackground(world, 15, 1, 1);
	}

	/** Indicates that an existing file submitted to the server needs its status synced. */
	public static synchronized void addSubmissionToUpcomingSync(World world, Submission.ID id)
	{
		// The status call below doubles as an existence test. An IOException from it, or from
		// listing the submitted files, skips the add, so IDs the server doesn't know never enter
		// the sync list.
		try
		{
			// If a draft submission, skip, because the draft will be submitted
			// and it+ID will be added to the list of submissions to sync.
			for(Submission.ID draftID : ID_VALUES_TO_SYNC)
				if(draftID.equals(id))
					return;
	
			// If already a submission file, skip, because the status will be sync'd
			// the same as the rest of the registered submission files.
			for(SubmissionFile submissionFile : world.persistence().submittedXMLFiles())
				if(submissionFile.getID().equals(id))
					return;
	
			// If a status of this ID doesn't exist on the server, it will throw an
			// exception. Test for status now to know if the ID exists on the server.
			WebSite.getSubmissionStatus(id);

			// Store the ID value for later sync of status
			ID_VALUES_TO_SYNC.add(id);
		}
		catch(IOException ioe)
		{
			Logger.getLogger(RecentListPersistent.class.getName()).log(Level.WARNING, ioe.getMessage(), ioe);
		}
	}

	/** Whether a sync of submissions is currently running. */
	private static boolean isSynchronizingNow = false;
	
	/** Thread managing ongoing syncing between this program's copy and the version on the
	 * server. */
	private static Timer backgroundThread = null;

	/** Programmatically launches a thread to automatically sync submission status.
	 * @param tryAttempts  the number of times {@link #syncSubmissionStatus(World)} is run
	 *                      before the thread stops
	 * @param minutesToFirstAttempt  the number of minutes to wait after this method is
	 *                      called before calling {@link #syncSubmissionStatus(World)}
	 * @param minutesBetweenAttempts  the number of minutes between tries */
	public static synchronized void syncSubmissionStatusInBackground(World world, 
			final int tryAttempts, 
			final int minutesToFirstAttempt, 
			final int minutesBetweenAttempts)
	{
		// If already synchronizing, don't bother starting it again
		if(isSynchronizingNow)
			return;
		
		// count belongs to this task, so it persists across runs. Failed runs still count, because
		// errors are caught before the increment.
		final TimerTask task = new TimerTask()
		{
			int count = 0;
			@Override public void run()
			{
				try
				{	
					syncSubmissionStatus(world);
				}
				catch(Throwable e)
				{
					Logger.getLogger(RecentListPersistent.class.getName()).log(Level.WARNING, e.getMessage(), e);
				}
				
				// Stop the thread after a fixed number of tries
				this.count++;
				// Cancelling from inside the task is allowed. It stops future runs after this one
				// finishes.
				if(this.count >= tryAttempts)
					backgroundThread.cancel();
			}
		};
		
		// Stop any other thread running or that was being planned
		if(backgroundThread != null)
			backgroundThread.cancel();
		
		// A cancelled Timer cannot schedule again, so each call builds a new one. Timer(String)
		// makes a non-daemon thread, which keeps running until cancelled.
		backgroundThread = new Timer("Submission Synchronizer");
		// Timer takes milliseconds, so minutes are multiplied by 60,000 in int arithmetic, and
		// values above 35,791 minutes overflow. For example, (15, 1, 1) runs at minutes 1, 2, … 15
		// and then cancels.
		backgroundThread.schedule(task, minutesToFirstAttempt*60*1000, minutesBetweenAttempts*60*1000);
	}

	/** Checks with the server to see if any previously submitted submissions
	 * have changed status and, if their content needs a resync, pulls in their content.
	 * @throws IOException  if an exception takes place writing the log file that records
	 * 		the actions of this access to the server */
	public static synchronized void syncSubmissionStatus(World world) throws IOException
	{
		WorldLog worldlog = world.persistence().getSubmissionLogFile();
		// This flag is set before any server call and cleared only at the end of this method.
		// While it is set, syncSubmissionStatusInBackground returns without scheduling anything.
		isSynchronizingNow = true;
		try
		{
		
		// Get status changes for submissions that were submitted in the current
		// program instance. They may have been submitted by the current world
		// or by another world.
		
		// Collect any items that now have a submission file so that the list
		// of items to sync can be cleared of them.
		ArrayList<Submission.ID> toRemove = new ArrayList<>();
		
		// Check status of recently submitted but perhaps not yet recorded
		// as submitted to the current world.
		for(Submission.ID id : ID_VALUES_TO_SYNC)
		{
			try
			{
				// Each ID has its own try, so one failing lookup doesn't stop the rest. IDs with
				// any other status stay in the list for the next run.
				Submission.Status status_on_server = WebSite.getSubmissionStatus(id);
				
				// Expired draft file items that would otherwise show up in 
				// perpetuity as PENDING in this set, if the user doesn't
				// actively review each submission, will be removed as
				// distracting background noise from future status checking.
				if(status_on_server == Submission.Status.EXPIRED_DRAFT)
				{	
					toRemove.add(id);
				}

				else
				// If status is pending, accepted, partially accepted or returned,
				// then create a submission file for the current world and let the
				// WorldSidebar visually present the list of files based on it.
				// Any other status keeps the item in the list to recheck later.
				if(status_on_server == Submission.Status.PENDING
						|| status_on_server == Submission.Status.ACCEPTED
						|| status_on_server == Submission.Status.PARTIALLY_ACCEPTED
						|| status_on_server == Submission.Status.RETURNED)
				{
					// This creates the file on the local computer and
					// but doesn't add it to the current world.
					SubmissionFile sf = new SubmissionFile(world, status_on_server, id);
					worldlog.logEvent("Created a file for submissionID [" + sf.getID() + "] which now has status " + sf.getStatus() + ".");

					// The submission file provides a way to sync the submitted
					// content with MyFactoids.xml.
					int itemsremoved = world.persistence().myFactoidsXMLFile().syncWithSubmission(sf);
					// IDs are collected in toRemove and dropped after the loop. Removal is not
					// done inside the for over the same list.
					worldlog.logEvent("Removed " + itemsremoved + " items from MyFactoids.xml based on confirmation they were submitted to the web site in submissionID [" + sf.getID() + "].");
					
					// Remove this item from the sync list so it doesn't
					// get checked for status again.
					toRemove.add(id);
					
					// Announce that a submission-related file has changed
					// in the current world.
					world.fireEvent(new WorldEvent.WorldSubmissionChangeEvent(sf));
				}
			}
			catch(Exception e)
			{
				worldlog.logEvent(e.getMessage());
				Logger.getLogger(RecentListPersistent.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
		
		// Remove collected items that now have a submission file
		ID_VALUES_TO_SYNC.removeAll(toRemove);
		
		final Iterable<SubmissionFile> recordedSubmissions = 
				world.persistence().submittedXMLFiles();
		
		// Check the submissions already recorded in the current world
		// for a status change.
		for(SubmissionFile submissionFile : recordedSubmissions)
		{
			try
			{
				Submission.Status status_on_server = WebSite.getSubmissionStatus(submissionFile.getID());
			
				// Update the current status
				if(submissionFile.getStatus() != status_on_server)
				{
					submissionFile.setStatus(status_on_server);
					
					world.fireEvent(new WorldEvent.WorldSubmissionChangeEvent(submissionFile));
					worldlog.logEvent("Changed the status of submissionID [" + submissionFile.getID() + "] to " + submissionFile.getStatus() + ".");
				}
			
				// If the content needs a resync, update the content.
				if(submissionFile.isContentInNeedOfResync())
					submissionFile.syncContent();
			}
			catch(Exception e)
			{
				worldlog.logEvent(e.getMessage());
				Logger.getLogger(RecentListPersistent.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
		
		}
		finally
		{
			isSynchronizingNow = false;
		}
	}
	
	// Synchronize a submission file for offline review; only runs in development
	public static void synchronizeSubmissionForReview()
		throws IOException, XMLFactoidRepair.XMLFactoidFileNeedsRepairException
	{
		// Outside development this method does nothing.
		if(!IOUtilities.isDevelopment())
			return;

		String path = "/Users/reviewer/Documents/CymeTix/worlds/For Review/factoids/pending/";
		String result = JOptionPane.showInputDialog("The submission ID to \nsynchronize from the server:");
		// A cancelled dialog returns null. Both null and empty input abort before any server call.
		if(result == null || result.isEmpty())
			return;
		
		Submission.ID id = new Submission.ID(result);
		JsonObject summary = WebSite.getSubmissionSummary(id);
		// Missing summary fields fall back to these defaults. The status is upper-cased.
		String status = summary.getString("status", "PENDING").toUpperCase();
		String user = summary.getString("username", "unknown");
		String date = summary.getString("submissionDate", "unknown");
		// Runs of spaces and tabs collapse to one space, and blank lines are removed. Then
		// indent(-8) strips leading whitespace and indent(4) adds four spaces. For example,
		// "\t\t<Factoid/>" becomes " <Factoid/>", then "<Factoid/>", then "    <Factoid/>".
		String data = WebSite.getSubmissionData(id)
				.replaceAll("[ \\t]+", " ")
				.replaceAll("(?m)(?:^[ \\t]*\\R)+", "")
				.replace("\n\n", "\n")
				.indent(-8).indent(4);
		
		// indent(-4) runs before formatted, so the inserted data keeps its own four-space indent.
		// The six %s fill, in order: status, user, ID, date, ID, data.
		String forReview = """
				    <?xml version="1.0" encoding="UTF-8" ?>
				    <?rr-context status="%s" user="%s" generated="sync" submissionid="%s" submissiondate="%s" ?>
				    <!--
				        These are factoids submitted for review. You may approve or return this submission at:
				        https://review.example/projects/submission/%s
				    -->
				    <Root>
				    %s
				    </Root>
				""".indent(-4).formatted(status, user, id.toString(), date, id.toString(), data);
		// The file is named "submission.<id>.xml" inside the path above.
		Source reviewSource = new Source(path + "submission." + id.toString() + ".xml");
		IOUtilities.writeStringToFile(reviewSource, forReview);

		// The factoid list is refreshed only when the sidebar currently shows a WorldSidebar.
		if(SidebarActions.getSidebar().getSidebarPane() instanceof WorldSidebar worldsidebar)
		{
			worldsidebar.getFactoidSidebar().updateList();
		}
		
		SubmissionFile forReview_asFile = 
				new SubmissionFile(Directory.getCurrentWorld(), Submission.Status.PENDING, reviewSource);
		try
		{
			forReview_asFile.read();
		}
		// If the submission file has broken factoidid references or otherwise
		// warrants repair, repair it and pass the exception on.
		catch(XMLFactoidRepair.XMLFactoidFileNeedsRepairException e)
		{
			// The file is repaired first and the exception is then rethrown, so the caller still
			// learns the file needed repair.
			forReview_asFile.repair();
			throw e;
		}
	}
	
}
