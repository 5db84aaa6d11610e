// Stand-in for the host: the launcher's main class (world folder argument, one action per line from stdin).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher {
	private Launcher() {}

	public static void main(String[] args) throws Exception {
		Path world = Path.of(args.length > 0 ? args[0] : "run/world");
		StandInHost host = new StandInHost(line -> { System.out.println(line); System.out.flush(); });
		try {
			String discordPort = System.getProperty("standin.discord");
			if (discordPort != null) host.discord = standin.discord.StandInDiscord.launch(Integer.parseInt(discordPort), line -> System.out.println("[discord] " + line));
			host.start(world);
		} catch (Throwable t) {
			System.out.println("[host] start failed: " + t);
			t.printStackTrace(System.out);
			System.exit(1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.isBlank() || line.strip().startsWith("#")) continue;
			System.out.println("> " + line.strip());
			if (!host.act(line)) break;
		}
		host.stop();
		System.exit(0);
	}
}
