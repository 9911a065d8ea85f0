package tmpdbg;
class DbgTest {
    @org.junit.jupiter.api.Test
    void run() throws Exception {
        try {
            host.Host.run(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/tmp/pac.json")))).forEach(System.out::println);
        } catch (Throwable t) {
            host.Journal.lines().forEach(System.out::println);
            t.printStackTrace(System.out);
        }
    }
}
