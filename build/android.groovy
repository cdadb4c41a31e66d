// Android build steps for Maven: unpacks AAR dependencies (their classes.jar goes on the
// class paths), links the app's and the libraries' resources with Debian's aapt into
// target/resources.ap_, generates R for the library packages and tells Robolectric where
// the resources, manifest and assets are.
def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = project.properties['framework.res']
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aar/${artifact.groupId}_${artifact.artifactId}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        new java.util.zip.ZipFile(artifact.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    artifact.file = classes
    // Maven leaves types it doesn't know off the class paths.
    def handler = new org.apache.maven.artifact.handler.DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.language = 'java'
    artifact.artifactHandler = handler
    def res = new File(dir, 'res-aapt')
    if (!res.exists() && new File(dir, 'res').isDirectory()) copyForAapt(new File(dir, 'res'), res)
    if (res.isDirectory() && res.listFiles().length > 0) {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
// Debian's aapt is aapt 1: it reads <id name=".."/> only as <item type="id" name=".."/>, and
// Android 10's framework has no android:lStar, which only newer releases read.
def copyForAapt(File from, File to) {
    from.eachFileRecurse(groovy.io.FileType.FILES) { file ->
        def out = new File(to, from.toPath().relativize(file.toPath()).toString())
        out.parentFile.mkdirs()
        if (file.parentFile.name.startsWith('values')) {
            out.text = file.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
        } else {
            out.bytes = file.bytes
        }
    }
}

def rTemp = new File(target, 'r-tmp')
def rOut = new File(target, 'generated-sources/r')
rTemp.deleteDir()
rTemp.mkdirs()
// framework-res.apk is Android 10's: attributes of later releases are left out of the copy aapt links.
def aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = new File(base, 'src/main/AndroidManifest.xml').text
        .replaceAll(/\s+android:(dataExtractionRules|foregroundServiceType)="[^"]*"/, '')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-J', rTemp.path, '-M', aaptManifest.path,
               '-S', new File(base, 'src/main/res').path, '-A', new File(base, 'src/main/assets').path,
               '-I', frameworkRes, '-F', new File(target, 'resources.ap_').path]
resDirs.each { command += ['-S', it.path] }
if (packages) command += ['--extra-packages', packages.unique().join(':')]
def process = command.execute()
def output = new StringBuilder()
process.waitForProcessOutput(output, output)
if (process.exitValue() != 0) throw new IllegalStateException("aapt failed:\n" + output)
// The app's R and material3's R are in the sources; the other packages' R classes are generated.
rOut.deleteDir()
rTemp.eachFileRecurse(groovy.io.FileType.FILES) { file ->
    def path = rTemp.toPath().relativize(file.toPath()).toString()
    if (path in ['dev/selriro/android/R.java', 'androidx/compose/material3/R.java']) return
    def out = new File(rOut, path)
    out.parentFile.mkdirs()
    out.text = file.text
}
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${new File(target, 'resources.ap_').path}
android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_merged_assets=${new File(base, 'src/main/assets').path}
android_custom_package=dev.selriro.android
"""
