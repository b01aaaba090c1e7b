/*
 * Finds the jar a class was loaded from through its protection domain's code source, opens it, and
 * turns two main manifest attributes into a Metadata. Every failure on the way surfaces as an
 * IOException, including a class that was loaded from a folder rather than a jar.
 */
package t3.utils.jar;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class JarReader {

    /**
     * Reads Software-Id and Long-Version-Number from the manifest of the jar
     * that holds owner; throws IOException when there is no such jar or entry.
     */
    public static Metadata getManifestMetadata(Class owner) throws IOException {
        CodeSource source = owner.getProtectionDomain().getCodeSource();
        if (null == source) {
            throw new IOException("No code source for " + owner.getName());
        }
        Manifest manifest;
        // Going through a URI turns escapes such as %20 in the location back into real path
        // characters; try-with-resources closes the jar as soon as the manifest is read.
        try (JarFile jar = new JarFile(new File(source.getLocation().toURI()))) {
            manifest = jar.getManifest();
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
        // A jar with no manifest gets empty attributes, so it fails the check below with an
        // IOException instead of a NullPointerException.
        Attributes attributes = null == manifest ? new Attributes() : manifest.getMainAttributes();
        String softwareId = attributes.getValue("Software-Id");
        String version = attributes.getValue("Long-Version-Number");
        if (null == softwareId || null == version) {
            throw new IOException("The manifest of " + source.getLocation() + " names no software id and version");
        }
        Metadata metadata = new Metadata();
        // Surrounding spaces are trimmed; a non-numeric id such as "12a" throws
        // NumberFormatException, which is not an IOException.
        metadata.setSoftwareId(Integer.parseInt(softwareId.trim()));
        metadata.setLongVersionNumber(version.trim());
        return metadata;
    }
}
