/*
 * Installs a mod into a Minecraft Launcher data folder through a small Swing window, or checks its
 * own packaging when started with --self-test. The window collects a folder, validates it on the
 * event thread, then hands a background worker the static install routine. That routine downloads
 * three pinned jars into a temporary folder and checks each against a SHA-256 hash. It then runs
 * the Fabric installer as a child process, moves older managed jars into a timestamped backup
 * folder, and copies the running jar and the downloads into mods. Progress text flows back through
 * a Reporter callback into the status label and log.
 */
package com.jalsaza.installer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Instance members own the window and run only on the event thread; the static methods do the file
 * and network work and touch no Swing state, so install can run on a worker thread.
 */
public final class ThoriumInstaller {
    /**
     * These names are reused as the file names written into mods, and backupOldModFiles recognises
     * managed jars by the prefixes thoriumsmp-, fabric-api- and geckolib-fabric-, so a renamed jar
     * must keep its prefix or older copies will no longer be moved aside.
     */
    private static final String MINECRAFT_VERSION = "26.2";
    private static final String LOADER_VERSION = "0.19.3";
    private static final String MOD_FILE_NAME = "thoriumsmp-1.0.0.jar";
    private static final String FABRIC_API_FILE = "fabric-api-0.153.0+26.2.jar";
    private static final String GECKOLIB_FILE = "geckolib-fabric-26.2-5.5.3.jar";
    private static final String FABRIC_INSTALLER_FILE = "fabric-installer-1.1.1.jar";

    /**
     * Each download is written to disk and its SHA-256 is compared case-insensitively with this
     * uppercase hex value before the file is used; a changed URL therefore needs a matching new
     * hash.
     */
    private static final Download FABRIC_INSTALLER = new Download(
        "Fabric Installer",
        "https://maven.fabricmc.net/net/fabricmc/fabric-installer/1.1.1/fabric-installer-1.1.1.jar",
        FABRIC_INSTALLER_FILE,
        "2487A69DD6F9D9C2605265A7142D77C26AB62EDC620E6BCF810D581D2EE31B79"
    );
    private static final Download FABRIC_API = new Download(
        "Fabric API",
        "https://maven.fabricmc.net/net/fabricmc/fabric-api/fabric-api/0.153.0%2B26.2/fabric-api-0.153.0%2B26.2.jar",
        FABRIC_API_FILE,
        "2778426182035CC9923804B24A44A4A1FBA9A2C01775FE0E187ECDC92A170B40"
    );
    private static final Download GECKOLIB = new Download(
        "GeckoLib",
        "https://dl.cloudsmith.io/public/geckolib3/geckolib/maven/com/geckolib/geckolib-fabric-26.2/5.5.3/geckolib-fabric-26.2-5.5.3.jar",
        GECKOLIB_FILE,
        "697EA7C736F28A6B9F5B4D1B2B935A454BD0DB1C3DF35A6E8330B813BC1B6D1D"
    );

    private static final Color BACKGROUND = new Color(14, 10, 25);
    private static final Color PANEL = new Color(27, 19, 45);
    private static final Color PURPLE = new Color(184, 67, 255);
    private static final Color GREEN = new Color(102, 218, 104);
    private static final Color TEXT = new Color(239, 233, 255);
    private static final Color MUTED = new Color(184, 171, 205);

    private final JFrame frame = new JFrame("Thorium Nexus Installer");
    /**
     * The field starts with the per-OS default folder, computed once when the window is built.
     */
    private final JTextField directoryField = new JTextField(defaultMinecraftDirectory().toString());
    private final JButton browseButton = new JButton("Browse");
    private final JButton installButton = new JButton("Install Thorium Nexus");
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel statusLabel = new JLabel("Ready to install");
    private final JTextArea logArea = new JTextArea();

    /**
     * Only the first argument is checked, and the self-test path returns before any Swing object
     * is created, so it can run without a display.
     */
    public static void main(String[] arguments) {
        if (arguments.length > 0 && "--self-test".equals(arguments[0])) {
            runSelfTest();
            return;
        }

        // The window and its listeners are built and shown on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception ignored) {
                    // The default look and feel is kept if the system one cannot be set.
                }
                new ThoriumInstaller().show();
            }
        });
    }

    private ThoriumInstaller() {
        configureFrame();
    }

    private void configureFrame() {
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Minimum and preferred sizes are equal and resizing is off, so the layout below only has
        // to fit this one size.
        frame.setMinimumSize(new Dimension(610, 445));
        frame.setPreferredSize(new Dimension(610, 445));
        frame.setResizable(false);
        try {
            // A null stream means the icon resource is absent from the classpath; the window then
            // keeps the default icon.
            InputStream iconStream = ThoriumInstaller.class.getClassLoader()
                    .getResourceAsStream("assets/thoriumsmp/icon.png");
            if (iconStream != null) {
                try {
                    BufferedImage image = ImageIO.read(iconStream);
                    frame.setIconImage(image);
                } finally {
                    iconStream.close();
                }
            }
        } catch (IOException ignored) {
            // A missing window icon should not prevent installation.
        }

        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBackground(BACKGROUND);
        root.setBorder(new EmptyBorder(18, 22, 18, 22));

        JPanel heading = new JPanel(new BorderLayout(0, 5));
        heading.setOpaque(false);
        JLabel title = new JLabel("THORIUM NEXUS");
        title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 25));
        title.setForeground(PURPLE);
        JLabel subtitle = new JLabel("Minecraft " + MINECRAFT_VERSION + " one-click Fabric installation");
        subtitle.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        subtitle.setForeground(MUTED);
        heading.add(title, BorderLayout.NORTH);
        heading.add(subtitle, BorderLayout.SOUTH);
        root.add(heading, BorderLayout.NORTH);

        JPanel content = new JPanel(new GridBagLayout());
        content.setBackground(PANEL);
        content.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(76, 51, 104)),
            new EmptyBorder(14, 14, 14, 14)
        ));
        // One constraints object is reused for every component, so each setting carries over to
        // the next add until it is reassigned; gridx, gridwidth, weighty, fill and insets are
        // reset deliberately below.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 10, 0);

        JLabel description = new JLabel("<html>Installs Fabric Loader, Fabric API, GeckoLib and Thorium Nexus.<br>Close Minecraft and the Minecraft Launcher before installing.</html>");
        description.setForeground(TEXT);
        content.add(description, constraints);

        // Second row: the text field takes the first column with weight 1, and the Browse button
        // in the second column has weight 0, so only the field grows.
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 10, 8);
        directoryField.setToolTipText("Your official Minecraft Launcher data folder");
        content.add(directoryField, constraints);

        constraints.gridx = 1;
        constraints.weightx = 0;
        constraints.insets = new Insets(0, 0, 10, 0);
        content.add(browseButton, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 8, 0);
        progressBar.setStringPainted(true);
        progressBar.setString("Waiting");
        content.add(progressBar, constraints);

        constraints.gridy++;
        statusLabel.setForeground(GREEN);
        content.add(statusLabel, constraints);

        constraints.gridy++;
        // The log is the only row with vertical weight, so it takes any spare height; weighty goes
        // back to 0 for the install button below.
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(8, 0, 12, 0);
        logArea.setEditable(false);
        logArea.setRows(6);
        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(true);
        logArea.setBackground(new Color(17, 12, 29));
        logArea.setForeground(MUTED);
        logArea.setBorder(new EmptyBorder(6, 6, 6, 6));
        content.add(new JScrollPane(logArea), constraints);

        constraints.gridy++;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 0, 0);
        installButton.setBackground(PURPLE);
        installButton.setForeground(Color.WHITE);
        installButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        content.add(installButton, constraints);

        // Listeners are attached last, after all components exist.
        browseButton.addActionListener(event -> chooseDirectory());
        installButton.addActionListener(event -> beginInstallation());

        root.add(content, BorderLayout.CENTER);
        frame.setContentPane(root);
        // pack sizes the frame from its contents, and a null argument to setLocationRelativeTo
        // centres it on screen.
        frame.pack();
        frame.setLocationRelativeTo(null);
    }

    private void show() {
        frame.setVisible(true);
    }

    private void chooseDirectory() {
        // The chooser opens at whatever the field holds; if that text is not an existing folder,
        // JFileChooser falls back to its default start directory.
        JFileChooser chooser = new JFileChooser(directoryField.getText().trim());
        chooser.setDialogTitle("Select your Minecraft Launcher folder");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            directoryField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Validation runs on the event thread before anything is disabled. A malformed path makes
     * Paths.get throw, which the broad catch turns into an error dialog with the exception's
     * message.
     */
    private void beginInstallation() {
        final Path minecraftDirectory;
        try {
            minecraftDirectory = Paths.get(directoryField.getText().trim()).toAbsolutePath().normalize();
            validateMinecraftDirectory(minecraftDirectory);
        } catch (Exception exception) {
            showError(exception.getMessage());
            return;
        }

        // Inputs stay disabled while the worker runs, so a second install cannot start; done()
        // re-enables them on both success and failure.
        installButton.setEnabled(false);
        browseButton.setEnabled(false);
        directoryField.setEnabled(false);
        progressBar.setIndeterminate(true);
        progressBar.setString("Installing...");
        statusLabel.setText("Preparing installation");
        logArea.setText("");

        // doInBackground runs off the event thread; messages passed to publish are batched and
        // delivered to process on the event thread, which keeps all Swing updates there.
        SwingWorker<InstallResult, String> worker = new SwingWorker<InstallResult, String>() {
            @Override
            protected InstallResult doInBackground() throws Exception {
                return install(minecraftDirectory, new Reporter() {
                    @Override
                    public void report(String message) {
                        publish(message);
                    }
                });
            }

            @Override
            protected void process(List<String> messages) {
                // A batch can hold several messages; each is appended to the log, and the status
                // label ends up showing the last one.
                for (String message : messages) {
                    statusLabel.setText(message);
                    logArea.append(message + System.lineSeparator());
                    // Moving the caret to the end of the document keeps the newest log line
                    // scrolled into view.
                    logArea.setCaretPosition(logArea.getDocument().getLength());
                }
            }

            @Override
            protected void done() {
                progressBar.setIndeterminate(false);
                installButton.setEnabled(true);
                browseButton.setEnabled(true);
                directoryField.setEnabled(true);
                try {
                    // get returns the InstallResult or rethrows the worker's failure wrapped in
                    // ExecutionException.
                    InstallResult result = get();
                    progressBar.setValue(100);
                    progressBar.setString("Installed");
                    statusLabel.setText("Installation complete");
                    JOptionPane.showMessageDialog(frame,
                        "Thorium Nexus was installed successfully.\n\n"
                            + "Open Minecraft Launcher and select the Fabric " + MINECRAFT_VERSION + " installation."
                            + (result.backupDirectory == null ? "" : "\n\nOlder mod files were backed up to:\n" + result.backupDirectory),
                        "Thorium Nexus Installed",
                        JOptionPane.INFORMATION_MESSAGE);
                } catch (InterruptedException exception) {
                    // The interrupt flag is restored because catching InterruptedException clears
                    // it.
                    Thread.currentThread().interrupt();
                    installationFailed("Installation was interrupted.");
                } catch (ExecutionException exception) {
                    // The cause carries the message written in install or its helpers, for example
                    // the HTTP status or checksum text; the wrapper's own message is only a
                    // fallback.
                    Throwable cause = exception.getCause();
                    installationFailed(cause == null ? exception.getMessage() : cause.getMessage());
                }
            }
        };
        worker.execute();
    }

    /**
     * Throws on any failure. Steps run in a fixed order: every download is verified before the
     * launcher folder changes, and the profile is created before mods is touched.
     */
    private static InstallResult install(Path minecraftDirectory, Reporter reporter) throws Exception {
        Path sourceJar = locateInstallerJar();
        Path modsDirectory = minecraftDirectory.resolve("mods").toAbsolutePath().normalize();
        // Rejects a jar that sits inside mods under any other name: backupOldModFiles skips it as
        // the source, so it would stay beside the copy installed as MOD_FILE_NAME.
        if (sourceJar.getParent() != null
                && sourceJar.getParent().toAbsolutePath().normalize().equals(modsDirectory)
                && !sourceJar.getFileName().toString().equals(MOD_FILE_NAME)) {
            throw new IOException("Move this installer JAR out of the mods folder before running it, then try again.");
        }

        // The temporary folder is removed in the finally block whether installation succeeds or
        // throws.
        Path temporaryDirectory = Files.createTempDirectory("thorium-nexus-installer-");
        try {
            // All three downloads finish and pass their checksums before anything is written to
            // the launcher folder, so a bad download leaves that folder untouched.
            reporter.report("Downloading verified Fabric installer...");
            Path fabricInstaller = download(FABRIC_INSTALLER, temporaryDirectory);
            reporter.report("Downloading verified Fabric API...");
            Path fabricApi = download(FABRIC_API, temporaryDirectory);
            reporter.report("Downloading verified GeckoLib...");
            Path geckoLib = download(GECKOLIB, temporaryDirectory);

            reporter.report("Creating Minecraft Launcher Fabric profile...");
            // A non-zero exit here throws before backup or copying, leaving mods unchanged.
            runFabricInstaller(fabricInstaller, minecraftDirectory, reporter);

            Files.createDirectories(modsDirectory);
            // Older managed jars are moved away before the new ones are copied in, so two versions
            // of the same mod never share the folder.
            Path backupDirectory = backupOldModFiles(modsDirectory, minecraftDirectory, sourceJar, reporter);

            reporter.report("Installing Thorium Nexus mod...");
            Path targetMod = modsDirectory.resolve(MOD_FILE_NAME);
            // When the installer already is the target file, because it was started from mods
            // under the final name, the copy is skipped.
            if (!sameFile(sourceJar, targetMod)) {
                Files.copy(sourceJar, targetMod, StandardCopyOption.REPLACE_EXISTING);
            }

            reporter.report("Installing Fabric API and GeckoLib...");
            Files.copy(fabricApi, modsDirectory.resolve(FABRIC_API_FILE), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(geckoLib, modsDirectory.resolve(GECKOLIB_FILE), StandardCopyOption.REPLACE_EXISTING);

            reporter.report("Thorium Nexus is ready in Minecraft Launcher.");
            return new InstallResult(backupDirectory);
        } finally {
            deleteRecursively(temporaryDirectory);
        }
    }

    /**
     * Content is streamed to a .part file and renamed to its final name only after its hash
     * matches, so the final name never refers to unverified bytes.
     */
    private static Path download(Download download, Path directory) throws Exception {
        Path target = directory.resolve(download.fileName);
        Path partial = directory.resolve(download.fileName + ".part");

        // openConnection has already followed redirects and sent the request, so this response
        // code belongs to the final URL.
        HttpURLConnection connection = openConnection(new URL(download.url), 0);
        try {
            int response = connection.getResponseCode();
            // Only 2xx statuses are accepted; for example a 404 becomes "GeckoLib download
            // returned HTTP 404.".
            if (response < 200 || response >= 300) {
                throw new IOException(download.name + " download returned HTTP " + response + ".");
            }
            try (
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new BufferedOutputStream(Files.newOutputStream(partial))
            ) {
                // read returns -1 at end of stream, and a return of 0 simply writes nothing and
                // loops again.
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }

        // Hashing happens after try-with-resources has flushed and closed the output, so the
        // digest covers every byte written.
        String actualHash = sha256(partial);
        if (!download.sha256.equalsIgnoreCase(actualHash)) {
            Files.deleteIfExists(partial);
            throw new IOException(download.name + " failed its security checksum.");
        }

        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Follows redirects itself, with the same timeouts on every hop. Calls start at 0 and each
     * redirect adds one, so five redirects are followed and a sixth throws.
     */
    private static HttpURLConnection openConnection(URL url, int redirects) throws IOException {
        if (redirects > 5) {
            throw new IOException("Too many download redirects.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("User-Agent", "ThoriumNexusInstaller/1.0");
        connection.setInstanceFollowRedirects(false);

        // getResponseCode sends the request and reads the status line.
        int response = connection.getResponseCode();
        if (response >= 300 && response < 400) {
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) {
                throw new IOException("Download redirect had no destination.");
            }
            // The Location value is resolved against the current URL, so a relative value such as
            // "/files/a.jar" keeps the current host.
            return openConnection(new URL(url, location), redirects + 1);
        }
        return connection;
    }

    /**
     * Launches the Fabric installer with the java binary from java.home, the same runtime running
     * this installer, so no other Java has to be on the PATH.
     */
    private static void runFabricInstaller(Path installer, Path minecraftDirectory, Reporter reporter) throws Exception {
        Path javaExecutable = Paths.get(System.getProperty("java.home"), "bin", isWindows() ? "java.exe" : "java");
        List<String> command = Arrays.asList(
            javaExecutable.toString(),
            "-jar",
            installer.toString(),
            "client",
            "-dir",
            minecraftDirectory.toString(),
            "-mcversion",
            MINECRAFT_VERSION,
            "-loader",
            LOADER_VERSION
        );

        ProcessBuilder builder = new ProcessBuilder(command);
        // Merging stderr into stdout lets one reader drain both streams, so the child cannot stall
        // on a full, unread error pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            String line;
            // Output is read to end of stream before waitFor, and blank lines are dropped from the
            // log.
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    reporter.report("Fabric: " + line.trim());
                }
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("Fabric profile installation failed. Close Minecraft Launcher and try again (code " + exitCode + ").");
        }
    }

    /**
     * Returns the backup folder, or null when no managed jar was moved.
     */
    private static Path backupOldModFiles(Path modsDirectory, Path minecraftDirectory, Path sourceJar, Reporter reporter)
        throws IOException {
        // The folder name has second resolution, for example 20240101-120000; two runs in the same
        // second share one folder, and REPLACE_EXISTING lets a later move overwrite an earlier
        // one.
        Path backupDirectory = minecraftDirectory.resolve("thorium-nexus-backup")
            .resolve(new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()));
        boolean movedAny = false;

        // Only names ending in .jar are listed; prefixes are compared in lowercase, so
        // "GeckoLib-Fabric-x.jar" still counts as managed.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDirectory, "*.jar")) {
            for (Path file : stream) {
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                boolean managed = name.startsWith("thoriumsmp-")
                    || name.startsWith("fabric-api-")
                    || name.startsWith("geckolib-fabric-");
                // The running jar is never moved, even if it matches a managed prefix.
                if (!managed || sameFile(file, sourceJar)) {
                    continue;
                }
                // The backup folder is created only when the first file is moved, so a run with
                // nothing to back up leaves no empty folder.
                if (!movedAny) {
                    Files.createDirectories(backupDirectory);
                    movedAny = true;
                }
                reporter.report("Backing up " + file.getFileName() + "...");
                // This also moves jars with exactly the names about to be installed; fresh copies
                // replace them right afterwards.
                Files.move(file, backupDirectory.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        return movedAny ? backupDirectory : null;
    }

    /**
     * A folder passes if any one marker exists: either launcher JSON file or a versions subfolder.
     */
    private static void validateMinecraftDirectory(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            throw new IOException("Select an existing Minecraft Launcher folder.");
        }
        boolean launcherData = Files.exists(directory.resolve("launcher_profiles.json"))
            || Files.exists(directory.resolve("launcher_accounts.json"))
            || Files.isDirectory(directory.resolve("versions"));
        if (!launcherData) {
            throw new IOException("That folder does not look like the official Minecraft Launcher folder. Open the launcher once, then select its .minecraft folder.");
        }
    }

    /**
     * The code source is the jar this class was loaded from; when running from a classes directory
     * it is not a regular .jar file, so installation and the self-test both refuse.
     */
    private static Path locateInstallerJar() throws Exception {
        URI location = ThoriumInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        Path path = Paths.get(location).toAbsolutePath().normalize();
        if (!Files.isRegularFile(path) || !path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new IOException("Run the built Thorium Nexus JAR directly to install it.");
        }
        return path;
    }

    /**
     * Windows uses APPDATA when it is set and non-blank, otherwise it falls through to the
     * home-folder default; macOS uses the Application Support folder.
     */
    private static Path defaultMinecraftDirectory() {
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home", ".");
        if (operatingSystem.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.trim().isEmpty()) {
                return Paths.get(appData, ".minecraft");
            }
        }
        if (operatingSystem.contains("mac")) {
            return Paths.get(home, "Library", "Application Support", "minecraft");
        }
        return Paths.get(home, ".minecraft");
    }

    /**
     * Returns 64 uppercase hex characters, two per digest byte; masking with 0xff turns a negative
     * byte such as -1 into 255, printed as "FF".
     */
    private static String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(Files.newInputStream(path))) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder output = new StringBuilder();
        for (byte value : digest.digest()) {
            output.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        }
        return output.toString();
    }

    /**
     * Both files must exist before isSameFile is asked, so a missing file always gives false; if
     * that check throws, normalised absolute paths are compared instead.
     */
    private static boolean sameFile(Path first, Path second) {
        try {
            return Files.exists(first) && Files.exists(second) && Files.isSameFile(first, second);
        } catch (IOException ignored) {
            return first.toAbsolutePath().normalize().equals(second.toAbsolutePath().normalize());
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Files.walk lists a directory before its contents, so the reversed list deletes files before
     * the folders that hold them. Failures are swallowed, so this never throws.
     */
    private static void deleteRecursively(Path directory) {
        if (directory == null || !Files.exists(directory)) {
            return;
        }
        List<Path> paths = new ArrayList<Path>();
        try {
            Files.walk(directory).forEach(paths::add);
            // Delete in reverse walk order so children go before their parent directories.
            for (int index = paths.size() - 1; index >= 0; index--) {
                Files.deleteIfExists(paths.get(index));
            }
        } catch (IOException ignored) {
            // Deletion is best effort; leftover temporary files are ignored.
        }
    }

    /**
     * Checks that the program runs from a jar that contains fabric.mod.json, then prints
     * diagnostics; failure exits with status 1 and success returns normally.
     */
    private static void runSelfTest() {
        try {
            Path jar = locateInstallerJar();
            if (ThoriumInstaller.class.getClassLoader().getResource("fabric.mod.json") == null) {
                throw new IOException("fabric.mod.json is missing from the executable mod JAR.");
            }
            System.out.println("Thorium Nexus installer self-test passed.");
            System.out.println("Installer JAR: " + jar);
            System.out.println("Default Minecraft folder: " + defaultMinecraftDirectory());
            System.out.println("Runtime Java: " + System.getProperty("java.version"));
        } catch (Exception exception) {
            System.err.println("Thorium Nexus installer self-test failed: " + exception.getMessage());
            System.exit(1);
        }
    }

    /**
     * A null message, as from an exception without text, is replaced by a generic one.
     */
    private void installationFailed(String message) {
        progressBar.setString("Failed");
        statusLabel.setText("Installation failed");
        showError(message == null ? "Unknown installation error." : message);
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(frame, message, "Thorium Nexus Installer", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Lets the static install code report progress without touching Swing; the worker implements
     * it by calling publish.
     */
    private interface Reporter {
        void report(String message);
    }

    /**
     * Immutable description of one pinned download: a display name for messages, the source URL,
     * the file name used on disk and the expected SHA-256 in hex.
     */
    private static final class Download {
        private final String name;
        private final String url;
        private final String fileName;
        private final String sha256;

        private Download(String name, String url, String fileName, String sha256) {
            this.name = name;
            this.url = url;
            this.fileName = fileName;
            this.sha256 = sha256;
        }
    }

    /**
     * A null backupDirectory tells done() to leave the backup sentence out of the success dialog.
     */
    private static final class InstallResult {
        private final Path backupDirectory;

        private InstallResult(Path backupDirectory) {
            this.backupDirectory = backupDirectory;
        }
    }
}
