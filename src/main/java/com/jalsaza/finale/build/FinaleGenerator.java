/*
 * Places the four finale builds into the Thorium dimension a slice at a time. Each job keeps a
 * persisted record in FinaleData that moves from CHECKING (target chunks are scanned for existing
 * blocks) to BUILDING (a cursor walks every local position) to READY, or to BLOCKED when anything
 * unexpected turns up. tick serves only the first job in list order that is checking or building.
 * updateFlags keeps the legacy progress fields in step with these records.
 */
package com.jalsaza.finale.build;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.finale.FinaleConfig;
import com.jalsaza.finale.FinaleData;
import com.jalsaza.finale.FinaleLocations;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class FinaleGenerator {
    private final MinecraftServer server;
    private final FinaleData data;
    private final List<Job> jobs;
    private record Job(String id,String label,FinaleBuild build,int x,int y,int z){}

    public FinaleGenerator(MinecraftServer server,FinaleData data){
        this.server=server;this.data=data;
        // List order is the build order and is also the index stored in generationJob; the
        // backdrop sits 70 above the ship and 150 toward negative z.
        jobs=List.of(new Job("planet","Thorium Planet",new ThoriumPlanetBuild(data.planetRadius),data.planetX,0,data.planetZ),new Job("duel","Duel Arena",new DuelArenaBuild(),data.duelX,data.duelY,data.duelZ),new Job("ship","Spaceship",new SpaceshipBuild(),data.shipX,data.shipY,data.shipZ),new Job("backdrop","Desert Backdrop",new DesertPlanetBuild(),data.shipX,data.shipY+70,data.shipZ-150));
    }

    /** Migrates legacy single-progress records and stops interrupted builds for inspection instead of overwriting terrain. */
    public void startup(){
        // An empty environments map means a save that holds only the older single-progress fields.
        boolean old=data.environments.isEmpty();
        // Legacy jobs before generationJob, or all jobs when generated is set, become READY. A job
        // left mid-build is BLOCKED with the larger cursor, because blocks may already be placed.
        // A CHECKING job restarts its chunk scan.
        for(int i=0;i<jobs.size();i++){Job job=jobs.get(i);FinaleData.Generation g=data.environments.computeIfAbsent(job.id,ignored->new FinaleData.Generation());if(old&&(data.generated||i<data.generationJob))g.status=FinaleData.Generation.Status.READY;else if(g.status==FinaleData.Generation.Status.BUILDING||(old&&i==data.generationJob&&(data.generating||data.generationCursor>0))){g.cursor=Math.max(g.cursor,data.generationCursor);block(g,"Interrupted; inspect before accepting.");}else if(g.status==FinaleData.Generation.Status.CHECKING)g.checkedChunks=0;}
        updateFlags();
        data.save(server);
    }

    /**
     * BLOCKED counts as neither ready nor generating, so once no job is checking or building, tick
     * does nothing.
     */
    private void updateFlags(){data.generated=jobs.stream().allMatch(job->record(job).status==FinaleData.Generation.Status.READY);data.generating=jobs.stream().anyMatch(job->record(job).status==FinaleData.Generation.Status.CHECKING||record(job).status==FinaleData.Generation.Status.BUILDING);if(data.generated){data.generationJob=jobs.size();data.generationCursor=0;}}
    private FinaleData.Generation record(Job job){return data.environments.computeIfAbsent(job.id,ignored->new FinaleData.Generation());}
    /**
     * Only marks the record; the callers refresh the flags and save afterwards.
     */
    private void block(FinaleData.Generation generation,String reason){generation.status=FinaleData.Generation.Status.BLOCKED;generation.reason=reason;ThoriumSMP.LOGGER.warn("Finale construction stopped without overwriting blocks: {}",reason);}

    public void tick(){
        if(!data.generating||data.generated)return;ServerLevel level=server.getLevel(FinaleLocations.THORIUM);if(level==null)return;
        for(int index=0;index<jobs.size();index++){
            Job job=jobs.get(index);FinaleData.Generation generation=record(job);
            // Checks one chunk per tick: count n maps to cx = min+n/depth and cz = min+n%depth, so
            // with depth 2, n 3 gives column 1, row 1. >>4 floors, so local -68 at anchor 0 lands
            // in chunk -5.
            if(generation.status==FinaleData.Generation.Status.CHECKING){int minChunkX=(job.x+job.build.minX())>>4,minChunkZ=(job.z+job.build.minZ())>>4,width=((job.x+job.build.maxX())>>4)-minChunkX+1,depth=((job.z+job.build.maxZ())>>4)-minChunkZ+1,cx=minChunkX+generation.checkedChunks/depth,cz=minChunkZ+generation.checkedChunks%depth;LevelChunk chunk=level.getChunk(cx,cz);if(!chunk.isYSpaceEmpty(job.y+job.build.minY(),job.y+job.build.maxY())){block(generation,"Existing blocks; inspect, then /nexusfinale generationready "+job.id+" confirm.");updateFlags();data.save(server);return;}if(++generation.checkedChunks>=width*depth){generation.status=FinaleData.Generation.Status.BUILDING;generation.cursor=0;data.generationJob=index;data.generationCursor=0;data.save(server);}return;}
            if(generation.status!=FinaleData.Generation.Status.BUILDING)continue;data.generationJob=index;
            // Cursor progress stays in memory until the next save, so after a restart, startup
            // finds the job still BUILDING and blocks it.
            long deadline=System.nanoTime()+FinaleConfig.integer("generation_budget_ms",5,1,15)*1_000_000L;int checks=FinaleConfig.integer("generation_checks_per_tick",8_000,100,20_000);FinaleBuild build=job.build;int height=build.maxY()-build.minY()+1,lengthZ=build.maxZ()-build.minZ()+1;BlockPos.MutableBlockPos pos=new BlockPos.MutableBlockPos();
            // y varies fastest, then z, then x: with height 36 and lengthZ 69, cursor 100 gives
            // minY+28, minZ+2, minX. A differing non-air block stops the job rather than being
            // overwritten, and the clock is read only every 64 steps.
            for(int i=0;i<checks&&generation.cursor<build.volume();i++){long c=generation.cursor;int y=build.minY()+(int)(c%height),z=build.minZ()+(int)((c/height)%lengthZ),x=build.minX()+(int)((c/height)/lengthZ);BlockState wanted=build.block(x,y,z);if(wanted!=null){pos.set(job.x+x,job.y+y,job.z+z);BlockState current=level.getBlockState(pos);if(!current.equals(wanted)){if(!current.isAir()){block(generation,"Changed block at "+pos.toShortString()+"; inspect before accepting.");updateFlags();data.save(server);return;}if(!wanted.isAir()&&!level.setBlock(pos,wanted,18)){block(generation,"Could not place block at "+pos.toShortString()+".");updateFlags();data.save(server);return;}}}generation.cursor++;data.generationCursor=generation.cursor;if((i&63)==63&&System.nanoTime()>=deadline)break;}
            // Chunks are flushed before READY is recorded.
            if(generation.cursor>=build.volume()){level.getChunkSource().save(true);generation.status=FinaleData.Generation.Status.READY;generation.reason="";updateFlags();data.save(server);ThoriumSMP.LOGGER.info("Finale environment ready: {} (permanent; future starts will not regenerate it)",job.label);}
            return;
        }
        // Reached when no job is checking or building, so the refresh clears generating.
        updateFlags();
    }

    public boolean ready(String id){return data.generated||data.environments.containsKey(id)&&data.environments.get(id).status==FinaleData.Generation.Status.READY;}
    public void continuePending(){updateFlags();}
    public String progress(){return data.generated?"All four environments ready.":jobs.stream().map(job->job.label+": "+status(job)).reduce((a,b)->a+"\n"+b).orElse("");}
    public String status(String id){return jobs.stream().filter(job->job.id.equals(id)).findFirst().map(this::status).orElse("Unknown environment");}
    /**
     * The percentage uses long arithmetic: cursor 4000 of volume 8000 shows 50.
     */
    private String status(Job job){FinaleData.Generation g=data.environments.getOrDefault(job.id,new FinaleData.Generation());return switch(g.status){case READY->"Ready";case CHECKING->"Checking existing chunks";case BUILDING->"Generating "+(100L*g.cursor/job.build.volume())+"%";case BLOCKED->"Needs inspection — "+g.reason;};}
    /**
     * Accepting is the only way out of BLOCKED; it marks the job READY without placing the
     * remaining positions.
     */
    public String accept(String id){Job job=jobs.stream().filter(j->j.id.equals(id)).findFirst().orElse(null);if(job==null)return"Choose planet, ship, duel or backdrop.";FinaleData.Generation g=record(job);if(g.status!=FinaleData.Generation.Status.BLOCKED)return"Only a stopped build can be accepted after inspection.";ServerLevel level=server.getLevel(FinaleLocations.THORIUM);if(level==null)return"Thorium dimension unavailable.";level.getChunkSource().save(true);g.status=FinaleData.Generation.Status.READY;g.reason="Accepted after administrator inspection.";updateFlags();data.save(server);return job.label+" accepted. Existing blocks retained.";}
}
