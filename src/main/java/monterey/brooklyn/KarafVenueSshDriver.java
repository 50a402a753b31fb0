/*
 * SSH driver that downloads and unpacks the venue Karaf tarball, copies an optional logging
 * configuration and a JMX/RMI agent jar into the run directory, and replaces the standard JMX
 * remote port setting with that agent's -javaagent flags. customize and getJmxJavaConfigOptions
 * both use the agent jar path, which is built from the run directory and the Brooklyn version.
 */
package monterey.brooklyn;

import brooklyn.BrooklynVersion;
import brooklyn.entity.osgi.karaf.KarafSshDriver;
import brooklyn.location.basic.SshMachineLocation;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KarafVenueSshDriver extends KarafSshDriver implements KarafVenueDriver {
    /**
     * Local path read once at construction; when it is null, Karaf's default logging is kept.
     */
    final String suggestedLoggingProperties; 
    
    public KarafVenueSshDriver(KarafVenueImpl entity, SshMachineLocation machine) {
        super(entity, machine);
        this.suggestedLoggingProperties = entity.getConfig(KarafVenue.SUGGESTED_LOGGING_PROPERTIES_FILE);
    }

    protected String getUntarredDirName() {
        return "monterey-venue-karaf-" + getVersion();
    }

    @Override
    public void install() {
        String version = getVersion();
        String tgzFileName = String.format("monterey-venue-karaf-%s.tar.gz", version);
        String snapshots = String.format("https://builds.vendor.example/downloads/monterey/%s", tgzFileName);
        String candidates = String.format("https://builds.vendor.example/maven/libs-release-local/monterey/monterey-venue-karaf/%s/%s", version, tgzFileName);
        String releases = String.format("https://releases.vendor.example/download/maven2/monterey/monterey-venue-karaf/%s/%s", version, tgzFileName);
        // The version suffix chooses the download location: "-SNAPSHOT" is checked first, then
        // "-RC", otherwise releases, so "1.2-RC1" picks the candidates location.
        String url = version.indexOf("-SNAPSHOT") != -1 ? snapshots : version.indexOf("-RC") != -1 ? candidates : releases;
        String file = String.format("$HOME/.m2/repository/monterey/monterey-venue-karaf/%s/%s", version, tgzFileName);
        expandedInstallDir = getInstallDir()+ "/" + String.format("monterey-venue-karaf-%s", getVersion());

        // A tarball already in the local Maven repository is copied instead of downloaded; either
        // a copy or a curl failure exits 9, and any non-zero result fails the install.
        newScript("installing")
                .failOnNonZeroResultCode()
                .body.append(
                        "URL="+url,
                        "FILE="+file,
                        String.format("if [ -f $FILE ]; then cp $FILE ./%s; else curl -L \"%s\" -o %s; fi || exit 9", tgzFileName, url, tgzFileName),
                        "tar xzfv "+tgzFileName)
                .execute();
    }
    
    @Override
    protected Map getCustomJavaSystemProperties() {
        Map result = super.getCustomJavaSystemProperties();
        
        // Suggested logging file to use, for overriding the default karaf logging.properties
        // Will get copied to "etc/logging.properties"
        if (suggestedLoggingProperties != null) {
            // Points java.util.logging at the copy that customize places under the run directory.
            result.put("java.util.logging.config.file", getRunDir() + "/etc/logging.properties");
        }
        return result;
    }
    
    @Override
    public void customize() {
        super.customize();

        if (JavaGroovyEquivalents.groovyTruth(suggestedLoggingProperties)) {
            String remote = getRunDir() + "/etc/logging.properties";
            getMachine().copyTo(new File(suggestedLoggingProperties), remote);
        }

        // The agent jar comes from the classpath and lands exactly where the -javaagent flag
        // expects it.
        getMachine().copyTo(new ResourceUtils(this).getResourceFromUrl(getJmxRmiAgentJarUrl()),getJmxRmiAgentJarDestinationFilePath());
    }

    public String getJmxRmiAgentJarBasename() {
        return "brooklyn-jmxrmi-agent-"+BrooklynVersion.get()+".jar";
    }

    public String getJmxRmiAgentJarUrl() {
        return "classpath://"+getJmxRmiAgentJarBasename();
    }
    public String getJmxRmiAgentJarDestinationFilePath() {
        return getRunDir() + "/" + getJmxRmiAgentJarBasename();
    }
    @Override
    protected Map<String, ?> getJmxJavaSystemProperties() {
        MutableMap<String, ?> opts = MutableMap.copyOf(super.getJmxJavaSystemProperties());
        if (opts!=null && opts.size()>0) {
            // The plain JMX remote port is dropped because the agent opens its own JMX and RMI
            // ports; an empty or null map is returned unchanged.
            opts.remove("com.sun.management.jmxremote.port");
        }
        return opts;
    }

    /** JMX opts - run custom agent */
    @Override
    protected List<String> getJmxJavaConfigOptions() {
        List<String> result = new ArrayList<String>();
        
        // Yields, for example, "-javaagent:<run>/brooklyn-jmxrmi-agent-V.jar
        // -Dbrooklyn.jmx-agent.jmx-port=11099 -Dbrooklyn.jmx-agent.rmi-port=9001
        // -Djava.rmi.server.hostname=host1".
        String jmxOpt = String.format("-javaagent:%s -D%s=%d -D%s=%d -Djava.rmi.server.hostname=%s",
                getJmxRmiAgentJarDestinationFilePath(),
                "brooklyn.jmx-agent.jmx-port", getJmxPort(),
                "brooklyn.jmx-agent.rmi-port", getRmiServerPort(),
                getHostname());
        result.add(jmxOpt);

        return result;
    }
}
