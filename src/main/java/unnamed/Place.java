package unnamed;

/**
 * A waypoint of the world and, in its statics, the table of all of them. The girl (GirlScene,
 * walked by EventScheduler) and the dog (DogState, walked by SessionManager) move from place to
 * place along the routes that route() returns.
 *
 * Positions are map pixels: home is 832x320, the studio and the sports hall 320x320. Every room
 * has two floors, the upper one at y 145 and the lower one at y 306 (the rows the dirt marks lie
 * on). On a floor the walkers move in x only, between the places next to each other; the five
 * link pairs (stairs, ladder and doors) are jumped. Nodes 0..19 are at home: the dog strolls to
 * any of them.
 */
public final class Place {
    // Home, nodes 0..19 (the dog's stroll targets).
    public static final int BED = 0;
    public static final int FOOD_STORAGE = 1;
    public static final int DINING_TABLE = 2;
    public static final int READING = 3;
    public static final int AQUARIUM = 4;
    public static final int JOURNALISM = 5;
    public static final int LOUNGE = 6;
    public static final int LOUNGE_SIDE = 7;
    public static final int TEA = 8;
    public static final int TREE_FRONT = 9;
    public static final int TREE_BACK = 10;
    public static final int YOGA = 11;
    public static final int CLEANING = 12;
    public static final int KITCHEN = 13;
    public static final int SINK = 14;
    public static final int BAR = 15;
    public static final int DRINKING_CORNER = 16;
    // The foot and the top of the home stairs.
    public static final int HOME_STAIRS_FOOT = 17;
    public static final int HOME_STAIRS_TOP = 18;
    // The home door, linked to the doors of the sports hall and of the studio.
    public static final int HOME_DOOR = 19;
    // The girl leaves for a contract through the home door.
    public static final int CONTRACT = HOME_DOOR;
    // Home, the bathroom end of the upper floor.
    public static final int SHOWER = 20;
    public static final int TOILET = 21;
    public static final int TOILET_EXIT = 22;
    public static final int MAKE_UP = 23;
    public static final int SMOKING = 24;
    // Studio: the door, the foot and the top of the stairs.
    public static final int STUDIO_DOOR = 25;
    public static final int VOCAL = 26;
    public static final int STUDIO_STAIRS_FOOT = 27;
    public static final int STUDIO_STAIRS_TOP = 28;
    public static final int DANCE = 29;
    public static final int PRACTICE_BREAK = 30;
    // Sports hall: the door, the foot and the top of the ladder.
    public static final int SPORTS_HALL_DOOR = 31;
    public static final int BALL = 32;
    public static final int SPORT_BREAK = 33;
    public static final int LADDER_FOOT = 34;
    public static final int GYMNASTICS = 35;
    public static final int SKIPPING_ROPE = 36;
    public static final int LADDER_TOP = 37;
    public static final int TREADMILL = 38;
    public static final int HOOP = 39;
    public static final int DUMBBELLS = 40;
    // The tree side left of the plant, where the girl faces right (EventScheduler stage 38).
    public static final int TREE_LEFT_SIDE = TREE_FRONT;

    // The girl's start place and the dog's start node.
    public static final int GIRL_START = HOME_DOOR;
    public static final int DOG_START = LOUNGE_SIDE;

    /**
     * Floor heights; a place is on a floor only when its y equals one of these exactly.
     */
    private static final int UPPER = 145;
    private static final int LOWER = 306;

    // x, floor y and room (0 home, 1 studio, 2 sports hall) of each place, by index.
    private static final int[] TABLE = {
        236, UPPER, 0, // BED
        61, LOWER, 0, // FOOD_STORAGE
        260, LOWER, 0, // DINING_TABLE
        580, UPPER, 0, // READING
        640, UPPER, 0, // AQUARIUM
        490, UPPER, 0, // JOURNALISM
        580, LOWER, 0, // LOUNGE
        620, LOWER, 0, // LOUNGE_SIDE
        360, LOWER, 0, // TEA
        490, LOWER, 0, // TREE_FRONT
        536, LOWER, 0, // TREE_BACK
        715, LOWER, 0, // YOGA
        767, LOWER, 0, // CLEANING
        100, LOWER, 0, // KITCHEN
        181, LOWER, 0, // SINK
        310, LOWER, 0, // BAR
        670, LOWER, 0, // DRINKING_CORNER
        390, LOWER, 0, // HOME_STAIRS_FOOT
        390, UPPER, 0, // HOME_STAIRS_TOP
        436, LOWER, 0, // HOME_DOOR
        56, UPPER, 0, // SHOWER
        126, UPPER, 0, // TOILET
        92, UPPER, 0, // TOILET_EXIT
        166, UPPER, 0, // MAKE_UP
        300, UPPER, 0, // SMOKING
        52, LOWER, 1, // STUDIO_DOOR
        155, LOWER, 1, // VOCAL
        290, LOWER, 1, // STUDIO_STAIRS_FOOT
        290, UPPER, 1, // STUDIO_STAIRS_TOP
        170, UPPER, 1, // DANCE
        95, UPPER, 1, // PRACTICE_BREAK
        52, LOWER, 2, // SPORTS_HALL_DOOR
        118, LOWER, 2, // BALL
        180, LOWER, 2, // SPORT_BREAK
        224, LOWER, 2, // LADDER_FOOT
        256, LOWER, 2, // GYMNASTICS
        290, LOWER, 2, // SKIPPING_ROPE
        224, UPPER, 2, // LADDER_TOP
        110, UPPER, 2, // TREADMILL
        170, UPPER, 2, // HOOP
        270, UPPER, 2 // DUMBBELLS
    };

    // The link pairs, jumped rather than walked.
    private static final int[] JUMPS = {
        HOME_STAIRS_TOP, HOME_STAIRS_FOOT,
        LADDER_FOOT, LADDER_TOP,
        STUDIO_STAIRS_FOOT, STUDIO_STAIRS_TOP,
        HOME_DOOR, SPORTS_HALL_DOOR,
        HOME_DOOR, STUDIO_DOOR
    };

    /**
     * Null until init; route and the walkers need init to have run.
     */
    public static Place[] places = null;
    // links[a][b]: b can be reached from a in one step.
    private static boolean[][] links = null;

    public int posX = 0;
    public int posY = 0;
    public int room = 0;

    private Place(int posX, int posY, int room) {
        this.posX = posX;
        this.posY = posY;
        this.room = room;
    }

    /**
     * Builds the place table and the links: each place is linked to the next one along its floor
     * in x, and the link pairs to each other.
     */
    public static void init() {
        // TABLE holds three ints per place, so its index order must match the constants above.
        int count = TABLE.length / 3;
        places = new Place[count];
        for (int i = 0; i < count; i++) {
            places[i] = new Place(TABLE[i * 3], TABLE[i * 3 + 1], TABLE[i * 3 + 2]);
        }
        links = new boolean[count][count];
        for (int i = 0; i < count; i++) {
            // Finds the nearest place to the right on the same floor of the same room. Each place
            // links only to that one, so every floor becomes a chain ordered by x.
            int next = -1;
            for (int j = 0; j < count; j++) {
                // isRightOf breaks ties in x by index, so two places at the same x are still
                // chained.
                if (places[j].room == places[i].room && places[j].posY == places[i].posY && isRightOf(j, i)
                        && (next == -1 || isRightOf(next, j))) {
                    next = j;
                }
            }
            if (next != -1) {
                links[i][next] = true;
                links[next][i] = true;
            }
        }
        // HOME_DOOR appears in two pairs, so it links to both the sports hall door and the studio
        // door.
        for (int i = 0; i < JUMPS.length; i += 2) {
            links[JUMPS[i]][JUMPS[i + 1]] = true;
            links[JUMPS[i + 1]][JUMPS[i]] = true;
        }
    }

    // Orders the places of a floor by x, then by index.
    private static boolean isRightOf(int a, int b) {
        return places[a].posX > places[b].posX || (places[a].posX == places[b].posX && a > b);
    }

    /**
     * The places to pass from one place to another: from first, to last, and [from] when both are
     * the same. The links form a tree, so the breadth-first path is the only one. An unreachable
     * target gives an empty route.
     */
    public static int[] route(int from, int to) {
        // A route to the place itself is the one-element route.
        if (from == to) {
            return new int[] { from };
        }
        int count = places.length;
        int[] previous = new int[count];
        for (int i = 0; i < count; i++) {
            previous[i] = -1;
        }
        // Every place is queued at most once, because previous is set before queuing, so count
        // slots suffice.
        int[] queue = new int[count];
        int head = 0;
        int tail = 0;
        // Marking from as its own predecessor keeps it from being queued again and ends the walk
        // back.
        previous[from] = from;
        queue[tail++] = from;
        // The search stops as soon as the target has been reached.
        while (head < tail && previous[to] == -1) {
            int at = queue[head++];
            for (int next = 0; next < count; next++) {
                if (links[at][next] && previous[next] == -1) {
                    previous[next] = at;
                    queue[tail++] = next;
                }
            }
        }
        if (previous[to] == -1) {
            return new int[0];
        }
        // The route counts its places. For example, from TEA to HOME_DOOR it is TEA,
        // HOME_STAIRS_FOOT, HOME_DOOR, a length of 3.
        int length = 1;
        for (int at = to; at != from; at = previous[at]) {
            length++;
        }
        int[] path = new int[length];
        int at = to;
        for (int i = length - 1; i >= 0; i--) {
            path[i] = at;
            at = previous[at];
        }
        return path;
    }
}
