package monterey.brooklyn;

import brooklyn.location.basic.LocalhostMachineProvisioningLocation;
import brooklyn.util.MutableMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.channel.ChannelSessionFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the SSH machine that venues start on, which this machine lacks: Apache SSHD in this
 * JVM on 127.0.0.1, reached by Brooklyn's own SshjTool; commands run in /bin/bash, with a HOME of
 * the machine's own.
 */
public class LoopbackSshServer {

    static {
        // before sshd loads: Brooklyn's bcprov-jdk16 breaks sshd's EC set-up
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
    }

    private final SshServer sshd = SshServer.setUpDefaultServer();

    public LoopbackSshServer(final File home) throws IOException {
        sshd.setHost("127.0.0.1");
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("RSA"); // sshj refuses EC keys
        hostKey.setKeySize(2048);
        sshd.setKeyPairProvider(hostKey);
        List<KeyExchangeFactory> kex = new ArrayList<KeyExchangeFactory>(sshd.getKeyExchangeFactories());
        kex.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14));
        sshd.setKeyExchangeFactories(kex);
        CoreModuleProperties.TCP_NODELAY.set(sshd, true);
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("monterey") && password.equals("monterey"));
        sshd.setChannelFactories(Collections.singletonList(new ChannelSessionFactory() {
            @Override
            public Channel createChannel(Session session) {
                return new ChannelSession() {
                    {
                        // Every session gets this HOME whatever the user, whereas OpenSSH takes it
                        // from the user's account.
                        addEnvVariable("HOME", home.getAbsolutePath());
                    }

                    /** sends the exit status before EOF, as OpenSSH does: sshj closes the channel on EOF */
                    @Override
                    protected void closeShell(int exitValue, boolean immediately) throws IOException {
                        if (!isClosing()) {
                            if (out != null) out.close();
                            sendExitStatus(exitValue);
                        }
                        super.closeShell(exitValue, immediately);
                    }
                };
            }
        }));
        sshd.setShellFactory(bash("/bin/bash"));
        sshd.setCommandFactory((channel, command) -> bash("/bin/bash", "-c", command).createShell(channel));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
    }

    public LocalhostMachineProvisioningLocation newLocation() {
        return new LocalhostMachineProvisioningLocation(MutableMap.of("address", "127.0.0.1", "user", "monterey", "password", "monterey",
                "port", sshd.getPort()));
    }

    public void stop() throws IOException {
        sshd.stop(true);
    }

    /** runs the command as given, not in /bin/sh (dash here) */
    private static ProcessShellFactory bash(String... command) {
        return new ProcessShellFactory(command[0], command) {
            @Override
            protected List<String> resolveEffectiveCommand(ChannelSession channel, String ignored, List<String> elements) {
                return elements;
            }
        };
    }
}
