/*
 * Adds a deploy task that uploads a build artifact to S3 and switches an Elastic Beanstalk
 * environment to it. The task reads the deploy extension's settings, derives the next build number
 * from an existing version label, uploads the file, registers an application version pointing at
 * the upload and then updates the environment, each step needing the one before.
 */
package ke.co.carepay.gradle

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain
import com.amazonaws.regions.Regions
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClient
import com.amazonaws.services.elasticbeanstalk.model.CreateApplicationVersionRequest
import com.amazonaws.services.elasticbeanstalk.model.DescribeApplicationVersionsRequest
import com.amazonaws.services.elasticbeanstalk.model.DescribeApplicationVersionsResult
import com.amazonaws.services.elasticbeanstalk.model.S3Location
import com.amazonaws.services.elasticbeanstalk.model.UpdateEnvironmentRequest
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.apache.commons.io.FilenameUtils
import org.gradle.api.Plugin
import org.gradle.api.Project

class AwsEbsDeployPlugin implements Plugin<Project> {

    /**
     * Captures the run of digits at the very end of a label.
     */
    private static final Pattern VERSION_REGEX = Pattern.compile(/(\d+)$/)

    @Override
    void apply(Project project) {
        project.extensions.create('deploy', AwsEbsDeployPluginExtension)
        // The closure runs at execution time, so it sees values the build script set in the deploy
        // block.
        project.task('deploy') << {
            DefaultAWSCredentialsProviderChain credentialsProvider = new DefaultAWSCredentialsProviderChain()

            AWSElasticBeanstalkClient ebsClient = new AWSElasticBeanstalkClient(credentialsProvider).withRegion(Regions.fromName("${project.deploy.region}"))

            DescribeApplicationVersionsResult result = ebsClient.describeApplicationVersions(new DescribeApplicationVersionsRequest().withApplicationName("${project.deploy.application}"))

            int latestVersion = 0

            // Takes the first version returned by the service as the latest one.
            String versionLabel = result.applicationVersions[0]?.versionLabel ?: ''
            Matcher matcher = VERSION_REGEX.matcher(versionLabel)
            // With no trailing digits, latestVersion stays 0 and the build becomes 1.
            if (matcher.find()) {
                latestVersion = Integer.parseInt(matcher.group(1))
            }

            int buildNumber = latestVersion + 1
            // For example, "Version 1.0 Build 7" yields build 8 and the new label "Version 1.0
            // Build 8".
            versionLabel = "Version ${project.version} Build ${buildNumber}"

            AmazonS3 s3client = new AmazonS3Client(credentialsProvider)

            File file = project.deploy.file
            if (file == null) {
                println 'file not defined, using default jar'
                file = project.tasks.jar.archivePath
            }
            String ext = FilenameUtils.getExtension(file.path)
            // Always uses the jar task's base name, even for a custom file, e.g. "app-1.0-8.war".
            String fileName = "${project.tasks.jar.baseName}-${project.version}-${buildNumber}.${ext}"
            s3client.putObject("${project.deploy.s3bucket}", fileName, file)

            String gitCommitHash = getCheckedOutGitCommitHash(project.projectDir)

            ebsClient.createApplicationVersion(new CreateApplicationVersionRequest("${project.deploy.application}", versionLabel).withDescription("${versionLabel} ${gitCommitHash}").withSourceBundle(new S3Location("${project.deploy.s3bucket}", fileName)))

            ebsClient.updateEnvironment(
                    new UpdateEnvironmentRequest()
                            .withApplicationName("${project.deploy.application}")
                            .withEnvironmentName("${project.deploy.environment}")
                            .withVersionLabel(versionLabel)
            )

        }

    }

    /**
     * Returns the first 12 characters of the checked-out commit hash, reading .git files directly.
     */
    public String getCheckedOutGitCommitHash(File projectDir) {
        File gitFolder = new File(projectDir, '.git')
        int takeFromHash = 12
        /*
         * '.git/HEAD' contains either
         *      in case of detached head: the currently checked out commit hash
         *      otherwise: a reference to a file containing the current commit hash
         */
        String[] head = new File(gitFolder, 'HEAD').text.split(':') // ref: refs/heads/master
        // A detached HEAD holds a bare hash with no colon, so splitting yields one element.
        boolean isCommit = head.length == 1 // e5a7c79edabbf7dd39888442df081b1c9d8e88fd

        if(isCommit) return head[0].trim().take(takeFromHash) // e5a7c79edabb

        // ref: refs/heads/master -> take 'refs/heads/master' -> read file (or packed-refs) & return the hash
        File refHead = new File(gitFolder, head[1].trim())
        (refHead.exists() ? refHead.text : new File(gitFolder, 'packed-refs').readLines().find { it.endsWith(' ' + head[1].trim()) }).trim().take(takeFromHash)
    }
}
