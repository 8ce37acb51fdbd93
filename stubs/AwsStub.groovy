/*
 * Stand-in for AWS S3 and Elastic Beanstalk on 127.0.0.1:443, keeping what it is sent.
 * Run as root: groovy stubs/AwsStub.groovy <application> '<latest version label>'
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AwsStub {

    Map objects = [:]
    Map versions = [:].withDefault { [] }
    Map environments = [:]

    AwsStub(Map latestLabels) {
        latestLabels.each { application, label -> versions[application] << [VersionLabel: label] }
    }

    static void main(String[] args) {
        new AwsStub((args[0]): args[1]).start()
    }

    AwsStub start() {
        File keys = new File('stubs/stub.p12')
        if (!keys.exists()) {
            ['keytool', '-genkeypair', '-keyalg', 'RSA', '-dname', 'CN=localhost', '-keystore', keys.path, '-storepass', 'changeit'].execute().waitFor()
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance('SunX509')
        keyManagers.init(KeyStore.getInstance(keys, 'changeit'.chars), 'changeit'.chars)
        SSLContext ssl = SSLContext.getInstance('TLS')
        ssl.init(keyManagers.keyManagers, null, null)
        HttpsServer server = HttpsServer.create(new InetSocketAddress('127.0.0.1', 443), 0)
        server.httpsConfigurator = new HttpsConfigurator(ssl)
        server.createContext('/') { HttpExchange exchange -> handle(exchange) }
        server.start()
        this
    }

    void handle(HttpExchange exchange) {
        String host = exchange.requestHeaders.getFirst('Host')
        byte[] body = exchange.requestBody.bytes
        byte[] reply = new byte[0]
        if (host.startsWith('elasticbeanstalk.')) {
            Map form = new String(body, 'UTF-8').split('&').collectEntries { it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } }
            String action = form.Action
            reply = """<${action}Response xmlns="http://elasticbeanstalk.amazonaws.com/docs/2010-12-01/"><${action}Result>${this."$action"(form)}</${action}Result><ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId></ResponseMetadata></${action}Response>""".getBytes('UTF-8')
            exchange.responseHeaders.add('Content-Type', 'text/xml')
        } else if (exchange.requestMethod == 'PUT') {
            objects["${host.split('\\.')[0]}${exchange.requestURI.path}".toString()] = body
            exchange.responseHeaders.add('ETag', "\"${MessageDigest.getInstance('MD5').digest(body).encodeHex()}\"")
        }
        exchange.sendResponseHeaders(200, reply.length ?: -1)
        exchange.responseBody.write(reply)
        exchange.close()
    }

    String DescribeApplicationVersions(Map form) {
        '<ApplicationVersions>' + versions[form.ApplicationName].collect {
            "<member><ApplicationName>${form.ApplicationName}</ApplicationName><VersionLabel>${it.VersionLabel}</VersionLabel></member>"
        }.join() + '</ApplicationVersions>'
    }

    String CreateApplicationVersion(Map form) {
        // Stores each request as the newest version even when its label is already used, whereas
        // Elastic Beanstalk rejects a duplicate version label.
        versions[form.ApplicationName].add(0, form)
        ''
    }

    String UpdateEnvironment(Map form) {
        // Any label is accepted here, unlike Elastic Beanstalk, which rejects a version label the
        // application does not have.
        environments[form.EnvironmentName] = form.VersionLabel
        ''
    }
}
