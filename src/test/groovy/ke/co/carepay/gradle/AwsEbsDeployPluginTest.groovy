/*
 * Checks the plugin's git lookup on hand-made .git trees, then runs real Gradle builds against the
 * local AWS stub and inspects what it was sent. Each test works in a throwaway JUnit folder. The
 * gradle helper writes the build script, runs jar and deploy in a separate process and returns the
 * output.
 */
package ke.co.carepay.gradle

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AwsEbsDeployPluginTest {

    /**
     * Full 40-digit commit id; the plugin is expected to report only its first 12 characters.
     */
    static final String HASH = 'e5a7c79edabbf7dd39888442df081b1c9d8e88fd'

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    static void write(File dir, String path, String text) {
        File file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    @Test
    void readsHashOfDetachedHeadAndOfBranch() {
        File detached = temp.newFolder()
        // A detached HEAD holds the id itself, while a branch HEAD names a ref resolved through
        // the loose file under refs/heads.
        write(detached, '.git/HEAD', "$HASH\n")
        File branch = temp.newFolder()
        write(branch, '.git/HEAD', 'ref: refs/heads/master\n')
        write(branch, '.git/refs/heads/master', "$HASH\n")
        AwsEbsDeployPlugin plugin = new AwsEbsDeployPlugin()
        assert plugin.getCheckedOutGitCommitHash(detached) == 'e5a7c79edabb'
        assert plugin.getCheckedOutGitCommitHash(branch) == 'e5a7c79edabb'
    }

    @Test
    void deploysDefaultJarThenGivenFile() {
        // With Build 7 as the latest label of application example, the deploy must produce Build
        // 8. Application other has no versions, so its first deploy is Build 1.
        AwsStub stub = new AwsStub(example: 'Version 1.0 Build 7').start()
        File project = temp.newFolder('demo')
        write(project, '.git/HEAD', 'ref: refs/heads/master')
        // Only packed-refs records the branch commit here, so the lookup must fall back to it.
        write(project, '.git/packed-refs', "$HASH refs/heads/master")
        write(project, 'src/main/java/Demo.java', 'class Demo {}')
        write(project, 'app.war', 'war')

        String output = gradle(project, '')
        assert output.contains('file not defined, using default jar')
        assert stub.objects['example-builds/demo-1.0-8.jar'] == new File(project, 'build/libs/demo-1.0.jar').bytes
        Map version = stub.versions.example[0]
        assert version.VersionLabel == 'Version 1.0 Build 8'
        assert version.Description == 'Version 1.0 Build 8 e5a7c79edabb'
        assert version['SourceBundle.S3Bucket'] == 'example-builds' && version['SourceBundle.S3Key'] == 'demo-1.0-8.jar'
        assert stub.environments['example-env'] == 'Version 1.0 Build 8'

        // Settings are appended after the example script, so this block overrides its application
        // and file.
        output = gradle(project, "deploy { application 'other'; file = file('app.war') }")
        assert !output.contains('file not defined')
        assert stub.objects['example-builds/demo-1.0-1.war'] == 'war'.bytes
        assert stub.versions.other[0].VersionLabel == 'Version 1.0 Build 1'
    }

    static String gradle(File project, String settings) {
        List classpath = [new File('target/classes').absolutePath] + new File('target/classpath.txt').text.split(File.pathSeparator).toList()
        // Swaps the published plugin coordinate for the local build output and its classpath, so
        // the offline run uses the code under test.
        write(project, 'build.gradle', new File('example/build.gradle').text.replace("'ke.co.carepay:aws-ebs-deploy:1.0'", "files(${classpath.inspect()})") + settings)
        ProcessBuilder builder = new ProcessBuilder('gradle', '--no-daemon', '--offline', 'jar', 'deploy').directory(project).redirectErrorStream(true)
        // The hosts file sends AWS host names to the stub, and certificate checks are off for its
        // self-signed key.
        builder.environment().GRADLE_OPTS = "-Djdk.net.hosts.file=${new File('stubs/hosts').absolutePath} -Dcom.amazonaws.sdk.disableCertChecking=true -Daws.accessKeyId=test -Daws.secretKey=test".toString()
        Process process = builder.start()
        String output = process.inputStream.text
        assert process.waitFor() == 0 : output
        output
    }
}
