package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.class_2168;

/**
 * Stand-in for Minecraft's dedicated server start: loads the mods (as the loader does), makes a
 * flat stone world, connects the players named on the command line 60 blocks apart along x, ticks
 * 20 times a second, runs each line of standard input as an operator console command, and stops at
 * the end of input.
 */
public class Main {
    private static final String END = new String("end of input");

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(System.out::println);
        server.method_30002().groundY = 0;
        for (int i = 0; i < args.length; i++) server.connect(args[i], i * 60 + 0.5, 1, 0.5);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        class_2168 console = server.console();
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll();
            if (line == END) break;
            if (line != null) {
                if (!line.isBlank()) server.runCommand(line, console);
                continue;
            }
            server.tick();
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        server.stop();
    }
}
