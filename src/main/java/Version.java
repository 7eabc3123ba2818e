/*
 * Loads build metadata from the git.properties classpath resource into a shared Properties table,
 * and exposes selected keys through getters that main prints. Each constructor call reloads the
 * table, so getters work only after an instance exists. A missing resource or a read error is only
 * reported on stderr, which leaves the table empty.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version {
    /**
     * Static and replaced on every construction, so all instances read whichever table was loaded
     * last.
     */
    private static Properties gitProperties;
    private final static String TITLE = "DsModWriteExcel";

    public Version() {
        readGitProperties();
    }

    public static void main(String[] args) {
        Version version = new Version();
        System.out.println("Title: " + version.getTitle());
        System.out.println("Branch: " + version.getBranch());
        System.out.println("BuildTime: " + version.getBuildTime());
        System.out.println("CommitIdShort: " + version.getCommitIdShort());
        System.out.println("CommitId: " + version.getCommitId());
        System.out.println("CommitTime: " + version.getCommitTime());
    }

    private void readGitProperties() {
        gitProperties = new Properties();
        // A null stream means the resource is absent; try-with-resources closes it otherwise.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("git.properties")) {
            if (inputStream != null) {
                gitProperties.load(inputStream);
            } else {
                System.err.println("git.properties not found");
            }
        } catch (IOException e) {
            System.err.println("Error loading git.properties: " + e.getMessage());
        }
    }

    public String getTitle() {
        return TITLE;
    }

    public String getBranch() {
        // Each getter returns null when its key is absent.
        return gitProperties.getProperty("git.branch");
    }

    public String getBuildTime() {
        return gitProperties.getProperty("git.build.time");
    }

    private String getCommitIdShort() {
        return gitProperties.getProperty("git.commit.id.abbrev");
    }

    private String getCommitId() {
        return gitProperties.getProperty("git.commit.id.full");
    }

    public String getCommitTime() {
        return gitProperties.getProperty("git.commit.time");
    }
}
