package org.cymetix.manager.resource.collection;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Flow;
import java.util.stream.Stream;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicSource;

/**
 * Basic implementation of the DataSource interface which provides logic for a data source
 * that <b>should</b> represent a file containing a list of sources.
 *
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/folder_icon.svg")
public abstract class BasicFolderSource extends BasicSource implements
        DataSource.ThatCanCreateFactoidsInTwoStages,
        DataSource.ThatRequiresUserCitation,
        Serializable
{
    public BasicFolderSource(Source s)
    {
        super(s);
    }

    public abstract List<Source> toSources() throws IOException;
    public abstract List<Source> toSources(String path) throws IOException;

    /**
     * The list is built on the first call and reused, so later changes to the folder are not seen.
     * toNames, by contrast, calls toSources each time.
     */
    private List<DataSource> datasources = null;
    public List<DataSource> toDataSources() throws IOException
    {
        if (null == datasources)
            datasources = toSources().stream().map(s -> DataSource.fromSource(s)).toList();
        return datasources;
    }

    @Override
    public String toString()
    {
        return name();
    }


    // Manual citation, if it is needed
    private transient Citation cite = null;

    @Override
    public void cite(Citation cite)
    {
        // cite is transient, so it is lost on serialization and must be set again afterwards.
        this.cite = cite;
    }

    @Override
    public Citation cite()
    {
        return this.cite;
    }

    @Override
    public List<Name> toNames() throws IOException
    {
        return toSources().stream().map(s -> new Name(s.toString())).toList();
    }

    /**
     * Creates a publisher for resolving factoids from the source represented by
     * the given name string according to the rules defined by the
     * ParsePublisher.
     *
     * This creates a source with the relative reference spelling then resolves
     * that source to a DataSource instance to generate the factoids.
     *
     * @param name  a name representing a relative (to the implied folder) name
     * @return a publisher of the factoids from that source
     * @throws java.io.IOException
     * @throws
     * org.cymetix.manager.resource.DataSource.MissingDataException
     */
    @Override
    public ParsePublisher.FactoidPublisher toFactoids(Name name) throws IOException, DataSource.MissingDataException
    {
        return new ParsePublisher.FactoidPublisher(parser -> {
            // Turn name into a data source
            DataSource ds = DataSource.fromSource(new Source(name.getReferenceSpelling()));
            if (ds instanceof DataSource.ThatCanCreateFactoidsInOneStage dsf)
            {
                // set cite if needed
                if (dsf.cite() == null && dsf instanceof DataSource.ThatRequiresUserCitation dsfc)
                    dsfc.cite(this.cite());
                // publish factoids
                try
                {
                    // Errors from the child are printed, not passed to the parser. The parser
                    // stays open until the child has finished.
                    ParsePublisher.FactoidPublisher child = dsf.toFactoids();
                    parser.registerActiveSubParser();
                    child.subscribe(new Flow.Subscriber<Stream<Factoid>>() {

                        @Override
                        public void onSubscribe(Flow.Subscription subscription)
                        {
                            // Unbounded demand lets the child push every stream without waiting.
                            subscription.request(Long.MAX_VALUE);
                        }

                        @Override
                        public void onNext(Stream<Factoid> result)
                        {
                            parser.submit(result);
                        }

                        @Override
                        public void onError(Throwable ex)
                        {
                            // Misparses are only printed
                            ex.printStackTrace();
                            parser.closeActiveSubParser();
                        }

                        @Override
                        public void onComplete()
                        {
                            parser.closeActiveSubParser();
                        }

                    });
                    child.start();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
                catch (DataSource.MissingDataException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                // No factoids for now
                parser.submit(Stream.empty());
            }
        });
    }
}
