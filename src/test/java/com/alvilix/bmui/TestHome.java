package com.alvilix.bmui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A home folder for a test: inst/ is the shipped one with src/test/resources/inst over it, and the
 * given key=value settings replace those of its install.properties. Logs and staging live in the
 * home, open to the stand-in host's account.
 */
class TestHome {

	final File home;
	final File inst;
	final File logs;
	final File staging;

	TestHome(File home, String... settings) throws IOException {
		this.home = home;
		inst = new File(home, "inst");
		logs = new File(home, "logs");
		staging = new File(home, "staging");
		home.setExecutable(true, false);
		copy(new File("inst").toPath(), inst.toPath());
		copy(new File("src/test/resources/inst").toPath(), inst.toPath());
		for (File f : new File[] { logs, staging }) {
			f.mkdirs();
			f.setWritable(true, false);
		}
		set("banner.host.log.dir=" + logs, "banner.staging.path=" + staging, "parameter.debugLevel=OFF");
		set(settings);
	}

	void set(String... settings) throws IOException {
		Path file = new File(inst, "install.properties").toPath();
		List<String> lines = new ArrayList<String>(Files.readAllLines(file));
		for (String setting : settings) {
			String key = setting.substring(0, setting.indexOf('='));
			lines.removeIf(l -> l.matches("#?" + java.util.regex.Pattern.quote(key) + "\\s*=.*"));
			lines.add(setting);
		}
		Files.write(file, lines);
	}

	/** Loads the run's configuration as BmuiMain does, with quiet logs. */
	TestHome load() {
		new CMResources(inst.getPath() + File.separator, inst.getPath() + File.separator + "install.properties");
		CMResources.configureLoggingForJUnit();
		CMPrint.tempLog.setLength(0);
		return this;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
