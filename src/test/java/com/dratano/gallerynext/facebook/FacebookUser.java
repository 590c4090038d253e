package com.dratano.gallerynext.facebook;

import com.dratano.gallerynext.R;
import com.dratano.host.Device;
import com.dratano.host.GraphServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A Facebook user for the tests: two albums, a photo and a video of them, an uploaded video. */
final class FacebookUser {
    private FacebookUser() {
    }

    static File sFolder;

    /** Installs the device, starts the Graph stand-in on the user's folder and points the app at it. */
    static GraphServer serve() throws IOException {
        Device.install(Device.SAMPLE_PHOTOS);
        sFolder = Files.createTempDirectory("facebook").toFile();
        copy("Camera", "albums/Camera");
        copy("Holidays", "albums/Holidays");
        copy("Screenshots/screen_1.jpg", "tagged/screen_1.jpg");
        copy("Holidays/beach.jpg", "tagged/party.jpg");
        copy("Camera/IMG_20250714_120000.jpg", "videos/clip.jpg");
        Files.write(new File(sFolder, "tagged/dance.mp4").toPath(), new byte[] {0, 0, 0, 24});
        Files.write(new File(sFolder, "videos/clip.mp4").toPath(), new byte[] {0, 0, 0, 24});
        GraphServer graph = new GraphServer(sFolder, Device.app().getString(R.string.app_id));
        graph.start();
        System.setProperty("gallerynext.facebook.graph.url", graph.getGraphUrl());
        return graph;
    }

    static void copy(String from, String to) throws IOException {
        File source = new File(Device.SAMPLE_PHOTOS, from);
        File target = new File(sFolder, to);
        target.getParentFile().mkdirs();
        if (source.isDirectory()) {
            target.mkdirs();
            for (File f : source.listFiles()) {
                Files.copy(f.toPath(), new File(target, f.getName()).toPath());
            }
        } else {
            Files.copy(source.toPath(), target.toPath());
        }
    }
}
