package com.solsatra.android.GAND.GloftOTSP.S800x480;

/**
 * A* search on a grid where cell index = y * width + x. The arrays are fixed at 12000 entries, so
 * width * height must not exceed 12000 (for example 120x100).
 */
final class PathFinder {
    /**
     * Neighbor offsets for 8-directional movement, stored as (dx, dy) pairs.
     * Order: up, down, left, right, up-left, up-right, down-left, down-right
     */
    private static int[] neighborOffsets = {
        0, -1,  0,  1,
        -1,  0,  1,  0,
        -1, -1,  1, -1,
        -1,  1,  1,  1
    };

    private byte[] grid;
    private short[] cameFrom;
    private short[] prevNode;
    private short[] nextNode;
    private short[] costSoFar;
    private short[] heuristicCost;
    private short[] path;
    private int width;
    private int height;
    /**
     * Each grid byte is ANDed with this mask, and the cell counts as blocked when the result is
     * nonzero.
     */
    int blockMask;
    private int straightCost;   // cost of horizontal/vertical move
    private int diagonalCost;   // cost of diagonal move
    private int pathLength;
    private int neighborCount;
    private int openHead;
    // NOTE: searchFlag is stored but never used in pathfinding logic.
    private int searchFlag;
    /**
     * Initialize the pathfinding grid and internal arrays.
     *
     * @param gridWidth  grid width in cells
     * @param gridHeight grid height in cells
     * @param gridData   obstacle/passability data (nonzero = blocked)
     */
    final void init(int gridWidth, int gridHeight, byte[] gridData) {
        width = gridWidth;
        height = gridHeight;
        grid = gridData;
        blockMask = -1;    // all bits treated as blocking
        straightCost = 10;
        // The costs 10 and 14 keep the ratio of a diagonal step to a straight step close to the
        // square root of 2, in integers.
        diagonalCost = 14;
        searchFlag = 0;
        neighborCount = 8;

        // This size must match the 12000 loop bound in findPath.
        int size = 12000;
        short notSet = -1;
        cameFrom = new short[size];
        prevNode = new short[size];
        nextNode = new short[size];
        costSoFar = new short[size];
        heuristicCost = new short[size];
        openHead = notSet;

        path = new short[size];
        pathLength = notSet;
    }

    /**
     * Get the X coordinate (grid column) of a path node.
     *
     * @param index path node index
     * @return X position in grid cells
     */
    final int pathX(int index) {
        // Path entries are cell indices. Index 0 is the target and the last entry is the start.
        return path[index] % width;
    }

    /**
     * Get the Y coordinate (grid row) of a path node.
     *
     * @param index path node index
     * @return Y position in grid cells
     */
    final int pathY(int index) {
        return path[index] / width;
    }

    /**
     * Get the number of nodes in the last found path.
     *
     * @return path length (pathLength + 1)
     */
    final int getPathLength() {
        // pathLength holds the last index, so the "no path" value -1 makes this return 0.
        return pathLength + 1;
    }

    /**
     * A* pathfinding from (startX, startY) to (targetX, targetY) on the grid.
     * Uses linked-list open set insertion sort by f = g + h.
     * Populates path with cell indices from the target back to the start.
     *
     */
    final void findPath(int startX, int startY, int startDir, int targetX, int targetY) {
        int w = width;
        int h = height;
        int i;

        // Initialize arrays
        for (i = 0; i < 12000; i++) {
            // All 12000 entries are cleared on every call, whatever the grid size.
            cameFrom[i] = -1;      // NOT_SET
            prevNode[i] = -1;
            nextNode[i] = -1;
            costSoFar[i] = 0;
            heuristicCost[i] = 0;
            path[i] = 0;
        }
        openHead = -1;

        // Seed the starting node
        int startIdx = startY * w + startX;
        // The start node is never pushed. removeOpen on it only clears links that are already -1.
        int current = startIdx;

        // Main A* loop
        while (current != -1) {
            // Pop current node from open set
            removeOpen(current);
            int g = costSoFar[current];
            // A value of -1 in costSoFar marks a node as closed, and the neighbour loop checks for
            // it.
            costSoFar[current] = -1;       // CLOSED
            heuristicCost[current] = -1;   // CLOSED

            int cx = current % w;
            int cy = current / w;

            // Check if reached target
            if (cx == targetX && cy == targetY) {
                // Breaking here leaves current at the goal, and the backtracking below starts from
                // it.
                break;   // found goal
            }

            // Expand neighbors
            for (i = 0; i < neighborCount; i++) {
                int nx = cx + neighborOffsets[i << 1];
                int ny = cy + neighborOffsets[(i << 1) + 1];

                if (nx < 0 || nx >= w || ny < 0 || ny >= h) {
                    continue;
                }

                int nIdx = ny * w + nx;

                // Skip closed nodes
                if (costSoFar[nIdx] == -1) continue;

                // Movement cost
                int moveCost = straightCost;
                // Entries 4 to 7 are diagonals. A diagonal move is rejected when either orthogonal
                // cell beside it is blocked, so paths cannot cut corners. The neighbour already
                // passed the bounds check, so bx±1 and by±1 are in range.
                if (i >= 4) {
                    // Diagonal: check that both adjacent cardinal cells are free
                    moveCost = diagonalCost;
                    int bx = current % w;
                    int by = current / w;
                    if (i == 4) {
                        if ((grid[by * width + (bx - 1)] & blockMask) != 0) continue;   // left blocked
                        if ((grid[bx + (by - 1) * width] & blockMask) != 0) continue;   // above blocked
                    } else if (i == 5) {
                        if ((grid[by * width + (bx + 1)] & blockMask) != 0) continue;   // right blocked
                        if ((grid[bx + (by - 1) * width] & blockMask) != 0) continue;   // above blocked
                    } else if (i == 6) {
                        if ((grid[by * width + (bx - 1)] & blockMask) != 0) continue;   // left blocked
                        if ((grid[bx + (by + 1) * width] & blockMask) != 0) continue;   // below blocked
                    } else if (i == 7) {
                        if ((grid[by * width + (bx + 1)] & blockMask) != 0) continue;   // right blocked
                        if ((grid[bx + (by + 1) * width] & blockMask) != 0) continue;   // below blocked
                    }
                }

                // Skip blocked tiles
                if ((grid[ny * width + nx] & blockMask) != 0) continue;

                // Compute total cost and heuristic
                int totalCost = g + moveCost;
                int dx = Math.abs(nx - targetX);
                int dy = Math.abs(ny - targetY);
                int h2;
                if (neighborCount == 4) {
                    // Manhattan
                    h2 = straightCost * (dx + dy);
                } else {
                    // Octile (diagonal distance)
                    if (dx > dy) {
                        // This is the octile distance. For example, dx=5 and dy=2 give 14*2 + 10*3
                        // = 58.
                        h2 = diagonalCost * dy + straightCost * (dx - dy);
                    } else {
                        h2 = diagonalCost * dx + straightCost * (dy - dx);
                    }
                }

                // Add to open set or update
                if (prevNode[nIdx] == -1 && nextNode[nIdx] == -1 && openHead != nIdx) {
                    // Not in open set -- add
                    cameFrom[nIdx] = (short) current;
                    // A node counts as open when it has a link or is the head. A lone head has
                    // both links at -1, which is why the condition also checks openHead.
                    costSoFar[nIdx] = (short) totalCost;
                    heuristicCost[nIdx] = (short) h2;
                    pushOpen(nIdx);
                } else if (costSoFar[nIdx] > totalCost) {
                    // Already in open set with worse cost -- update and re-insert
                    cameFrom[nIdx] = (short) current;
                    costSoFar[nIdx] = (short) totalCost;
                    // h is not recomputed, because the target is fixed. Removing and re-pushing
                    // re-sorts the node by its new f.
                    removeOpen(nIdx);
                    pushOpen(nIdx);
                }
            }

            // Pop lowest-f node from open set
            current = openHead;
        }

        // Build path by backtracking
        if (current == -1) {
            // The loop ends with current at -1 only when the open set runs out before the target
            // is reached.
            pathLength = -1;   // no path found
        } else {
            pathLength = 0;
            // goal found: walk back through cameFrom
            int node = current;
            while (node != -1) {
                int px = node % width;
                int py = node / width;
                // px + py * width equals node, so the stored value is the cell index itself.
                path[pathLength++] = (short) (px + py * width);
                node = cameFrom[node];
            }
            // After the loop, pathLength is a count. Decrementing it makes it the last index.
            pathLength--;  // pathLength holds the last index
        }
    }

    /**
     * Insert a node into the sorted open set (by f = g + h).
     *
     * @param node node index (into the arrays)
     */
    private void pushOpen(int node) {
        if (openHead != -1) {
            short g = costSoFar[node];
            int f = heuristicCost[node] + g;
            for (int j = openHead; j != -1; j = nextNode[j]) {
                int otherF = costSoFar[j] + heuristicCost[j];
                // The comparison is strict, so a node with the same f goes after the existing ones
                // and earlier entries win ties.
                if (f < otherF) {
                    // insert before j
                    if (prevNode[j] == -1) {
                        openHead = node;
                    } else {
                        short prevIdx = prevNode[j];
                        nextNode[prevIdx] = (short) node;
                    }
                    prevNode[node] = prevNode[j];
                    nextNode[node] = (short) j;
                    prevNode[j] = (short) node;
                    return;
                }
                if (nextNode[j] == -1) {
                    // append after j
                    nextNode[j] = (short) node;
                    prevNode[node] = (short) j;
                    return;
                }
            }
            return;
        }
        // open set empty -- node becomes head
        openHead = node;
    }

    /**
     * Remove a node from the open set linked list.
     *
     * @param node node index
     */
    private void removeOpen(int node) {
        // On a node that is not in the list and is not the head, this only resets the node's own
        // links.
        if (nextNode[node] != -1) {
            short next = nextNode[node];
            prevNode[next] = prevNode[node];
        }
        if (openHead == node) {
            openHead = nextNode[node];
        } else if (prevNode[node] != -1) {
            short prev = prevNode[node];
            nextNode[prev] = nextNode[node];
        }
        prevNode[node] = -1;
        nextNode[node] = -1;
    }
}
