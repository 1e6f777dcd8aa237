/*
 * Finds a shortest route on a byte grid with A*, using integer costs of 10 per straight step and
 * 14 per diagonal. init stores the grid and allocates node arrays of fixed size 12000, so it must
 * run before findPath, and the grid may hold at most 12000 cells. findPath keeps the open set as a
 * linked list sorted by cost plus heuristic, marks closed cells by setting their cost to -1, and
 * writes the route into path from the goal back to the start. getPathLength, getPathX and getPathY
 * then read that route.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

final class PathFinder {
    private int straightCost;
    private int diagonalCost;
    /**
     * Any grid byte that shares a bit with this mask is blocked; init sets it to -1, so every
     * nonzero cell blocks.
     */
    int obstacleMask;
    private int neighborCount;
    private int extraCost;
    private int width;
    private int height;
    private byte[] grid;
    private short[] path;
    private int pathLength;
    private short[] parent;
    private short[] cost;
    private short[] heuristic;
    private short[] heapNext;
    private short[] heapPrev;
    private int openHead;
    // dx, dy pairs: four straight neighbours first, then the four diagonals
    private static int[] neighborOffsets = {
        0,-1,  0,1,  -1,0,  1,0,
       -1,-1, 1,-1, -1,1,   1,1
    };

    public PathFinder() {
    }

    // The open list is a doubly linked list kept sorted by cost + heuristic.
    private void insertOpen(int node) {
        // A node goes in before the first node whose f is strictly greater, so nodes with equal f
        // keep arrival order; inserting f=30 into 20, 30, 40 lands it between 30 and 40.
        if (openHead != -1) {
            int nodeCost = cost[node];
            int nodeF = nodeCost + heuristic[node];
            for (int cur = openHead; cur != -1; cur = heapNext[cur]) {
                if ((heuristic[cur] + cost[cur]) > nodeF) {
                    if (heapPrev[cur] != -1) {
                        heapNext[heapPrev[cur]] = (short)node;
                    } else {
                        openHead = node;
                    }
                    heapPrev[node] = heapPrev[cur];
                    heapNext[node] = (short)cur;
                    heapPrev[cur] = (short)node;
                    return;
                }
                if (heapNext[cur] == -1) {
                    heapNext[cur] = (short)node;
                    heapPrev[node] = (short)cur;
                    return;
                }
            }
        } else {
            openHead = node;
        }
    }

    /**
     * Unlinking a node that is not in the list changes nothing: its links are -1 and it is not the
     * head.
     */
    private void removeOpen(int node) {
        if (heapNext[node] != -1) {
            heapPrev[heapNext[node]] = heapPrev[node];
        }
        if (openHead == node) {
            openHead = heapNext[node];
        } else if (heapPrev[node] != -1) {
            heapNext[heapPrev[node]] = heapNext[node];
        }
        heapPrev[node] = -1;
        heapNext[node] = -1;
    }

    /**
     * pathLength holds the index of the last entry, so this returns the node count, which is 0
     * after a failed search.
     */
    final int getPathLength() {
        return pathLength + 1;
    }

    public final void init(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        grid = data;
        obstacleMask = -1;
        straightCost = 10;
        diagonalCost = 14;
        extraCost = 0;
        neighborCount = 8;
        parent = new short[12000];
        heapPrev = new short[12000];
        heapNext = new short[12000];
        cost = new short[12000];
        heuristic = new short[12000];
        openHead = -1;
        path = new short[12000];
        pathLength = -1;
    }

    final void findPath(int startX, int startY, int unused, int goalX, int goalY) {
        int w = width;
        int h = height;

        // All 12000 slots are reset on every call, not only width × height of them.
        for (int i = 0; i < 12000; i++) {
            parent[i] = -1;
            heapPrev[i] = -1;
            heapNext[i] = -1;
            cost[i] = 0;
            heuristic[i] = 0;
            path[i] = 0;
        }

        openHead = -1;
        // Node ids are y * width + x; the start enters the loop without ever being on the open
        // list.
        int current = startY * w + startX;
        while (current != -1) {
            removeOpen(current);
            int currentCost = cost[current];
            // A cost of -1 marks the node closed; its real cost was saved in currentCost first.
            cost[current] = -1;
            heuristic[current] = -1;
            int cx = current % w;
            int cy = current / w;
            // Breaking here leaves current at the goal, where the path walk below starts.
            if (cx == goalX && cy == goalY) break;
            for (int dir = 0; dir < neighborCount; dir++) {
                int nx = cx + neighborOffsets[dir << 1];
                int ny = cy + neighborOffsets[(dir << 1) + 1];
                if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
                int neighbor = ny * w + nx;
                if (cost[neighbor] == -1) continue;

                int moveCost = straightCost;
                // A diagonal step is skipped when either orthogonal cell it passes is blocked, so
                // paths never cut corners; dir 4 moves by (-1,-1) and checks the left and upper
                // cells. Those cells lie in range because the diagonal target passed the bounds
                // check.
                if (dir >= 4) {
                    moveCost = diagonalCost;
                    int curX = current % w;
                    int curY = current / w;
                    if (dir == 4) {
                        if ((grid[curX - 1 + width * curY] & obstacleMask) != 0) { continue; }
                        if ((grid[curX + (curY - 1) * width] & obstacleMask) != 0) { continue; }
                    } else if (dir == 5) {
                        if ((grid[curX + 1 + width * curY] & obstacleMask) != 0) { continue; }
                        if ((grid[curX + (curY - 1) * width] & obstacleMask) != 0) { continue; }
                    } else if (dir == 6) {
                        if ((grid[curX - 1 + width * curY] & obstacleMask) != 0) { continue; }
                        if ((grid[curX + (curY + 1) * width] & obstacleMask) != 0) { continue; }
                    } else if (dir == 7) {
                        if ((grid[curX + 1 + width * curY] & obstacleMask) != 0) { continue; }
                        if ((grid[curX + (curY + 1) * width] & obstacleMask) != 0) { continue; }
                    }
                }
                if ((grid[width * ny + nx] & obstacleMask) != 0) continue;

                int newCost = currentCost + moveCost;
                // Octile estimate: dx 5 and dy 2 give 14*2 + 3*10 = 58; with four neighbours it
                // becomes Manhattan distance times 10.
                int dx = Math.abs(nx - goalX);
                int dy = Math.abs(ny - goalY);
                int heur;
                if (neighborCount == 4) {
                    heur = (dx + dy) * straightCost;
                } else if (dx > dy) {
                    heur = diagonalCost * dy + (dx - dy) * straightCost;
                } else {
                    heur = diagonalCost * dx + (dy - dx) * straightCost;
                }
                // A node is off the open list when both links are -1 and it is not the head.
                if (heapPrev[neighbor] == -1 && heapNext[neighbor] == -1 && openHead != neighbor) {
                    parent[neighbor] = (short)current;
                    // Costs are stored as shorts, so totals must stay below 32768.
                    cost[neighbor] = (short)newCost;
                    heuristic[neighbor] = (short)heur;
                    insertOpen(neighbor);
                } else if (cost[neighbor] > newCost) {
                    parent[neighbor] = (short)current;
                    cost[neighbor] = (short)newCost;
                    removeOpen(neighbor);
                    insertOpen(neighbor);
                }
            }
            current = openHead;
        }
        // current is -1 only when the open list ran empty before the goal was reached.
        if (current == -1) {
            pathLength = -1;
        } else {
            pathLength = 0;
            // Walking parents fills path from goal to start; a goal next to the start gives path
            // [goal, start] and pathLength 1 after the decrement.
            while (current != -1) {
                int px = current % w;
                int py = current / w;
                path[pathLength++] = (short)(px + py * this.width);
                current = parent[current];
            }
            pathLength--;
        }
    }

    /**
     * Index 0 is the goal and index getPathLength() - 1 is the start.
     */
    final int getPathX(int node) {
        return path[node] % this.width;
    }

    final int getPathY(int node) {
        return path[node] / this.width;
    }
}
