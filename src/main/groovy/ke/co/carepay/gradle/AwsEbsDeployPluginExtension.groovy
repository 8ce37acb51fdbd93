/*
 * Holds the deploy block's settings; file, if left null, falls back to the jar archive.
 */
package ke.co.carepay.gradle

class AwsEbsDeployPluginExtension {

    String region
    String s3bucket
    String application
    String environment
    File file

}
