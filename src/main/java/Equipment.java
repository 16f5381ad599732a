/**
 * Represents one item of weapon, armor or material kind: attrs[0] holds the kind and attrs[1] a
 * row index into the GameData tables, and most getters switch on the kind to read a fixed column
 * of the matching weaponData, armorData or materialData row. create and createAll build instances.
 * For weapons and armor they copy the template stat row into the instance's own stats, and for
 * weapons they also multiply that copy by the current player's mode scale. describe turns the item
 * into display text from instance stats, table rows, the required level adjusted by the mode
 * recorded at creation, and an effect section for flag-0 weapons. Kinds outside 0–2 get
 * placeholder text, -1 or null, except getIconId, which returns 0 for kind 3.
 */
public final class Equipment {
    
    /**
     * create fills only slots 0, 1, 3, 4, 5 and 11; slots 2 and 6–10 stay 0 here, so describe's
     * bonus and effect text appears only once attrs[7] is set to a nonzero value.
     */
    public short[] attrs=new short[12];//属性 0类型 1id 2索引(short) 3编号 4等级 5限制等级(固定不变) 6强化%(固定不变) 7武器的特殊效果加成 8特效效果的类型(毒,爆炸,冰冻) 9武器的特效(毒)持续时间 10武器的冰冻持续时间 11生成时的模式
    /**
     * For weapons this is the mode-scaled copy that getStats and describe read; armor also gets a
     * copy, but getStats and describe read the armorStats table row instead, and material items
     * leave it all zero.
     */
    public short[] stats=new short[12];//属性 0生命值 1最大生命值 2体力值 3最大体力值 4攻击力 5防御力 6暴击率 7移动速率 8特殊效果产生概率 9攻击加成 10防御加成 11经验
    
    //按模式的武器属性倍数
    private static int[] levelScales={1,3};
    //长度与stats对应
    private static String[] statNames=new String[]{"生命值","最大生命值","体力值","最大体力值","攻击力","防御力","暴击率","移动速率","特殊效果概率","攻击加成","防御加成","经验"};
    //按模式追加的穿戴需求等级
    public static short[] extraReqLevels=new short[]{0,30};

    public final short getType(){return attrs[0];}
    public final short getIndex(){return attrs[1];}
    /**
     * Column 0 of the kind's text table is the name; an attrs[1] outside the table's rows throws
     * ArrayIndexOutOfBoundsException rather than falling to the default.
     */
    public final String getName(){
        StringBuffer names=new StringBuffer();
        switch(attrs[0]){
        case 0:names.append(GameData.weaponTexts[attrs[1]][0]);break;
        case 1:names.append(GameData.armorTexts[attrs[1]][0]);break;
        case 2:names.append(GameData.materialTexts[attrs[1]][0]);break;
        default:names.append("未命名");break;
        }
        return names.toString();
    }
    
    public final String getDescription(){
        switch(attrs[0]){
        case 0:
            // getFlag reads weaponData column 3 for weapons, the same value describe tests, so
            // flag-0 weapons get computed text here and effect details there.
            if(getFlag()==0){
                StringBuffer description=new StringBuffer();
                 // The two totals add stat slots 7+11+9 and 6+10+8 of this instance's scaled
                 // stats, e.g. 2+0+5 shows as 7.
                 description.append("攻击+ ")
                 .append(stats[4])
                 .append("&特效攻击 ")
                 .append((stats[7]+stats[11]+stats[9]))
                 .append("&特效几率 ")
                 .append(stats[6]+stats[10]+stats[8]);
                return description.toString();
            }else{
                // Weapons with a nonzero flag fall back to the fixed text in column 1, as armor
                // and materials always do.
                return GameData.weaponTexts[attrs[1]][1];
            }
            
        case 1:
            return GameData.armorTexts[attrs[1]][1];
        case 2:
            return GameData.materialTexts[attrs[1]][1];
        default:
            return "无描述";
        }
    }
    
    /**
     * Column 2 of the kind's text table; kinds other than 0–2 get "无描述".
     */
    public final String getNote(){
        switch(attrs[0]){
        case 0:
            return GameData.weaponTexts[attrs[1]][2];            
        case 1:
            return GameData.armorTexts[attrs[1]][2];
        case 2:
            return GameData.materialTexts[attrs[1]][2];
        default:
            return "无描述";
        }
    }
    /**
     * 根据类型(0攻击武器 1防御武器 2暴击矿石)返回对应的基础数值
     */
    public final short getBaseAttack(){
        // Weapons and armor keep this value in column 1, but materials keep it in column 6, so the
        // column differs by kind.
        switch(attrs[0]){
            case 0://攻击武器
                return GameData.weaponData[attrs[1]][1];            
            case 1://防御武器
                return GameData.armorData[attrs[1]][1];
            case 2://暴击矿石
                return GameData.materialData[attrs[1]][6];
            default://-1无效
               return -1;
        }
    }
    
    /** 根据类型返回价格 */
    public final short getPrice(){
        switch(attrs[0]){
        case 0:
            return GameData.weaponData[attrs[1]][4];
        case 1:
            return GameData.armorData[attrs[1]][4];
        case 2:
            return GameData.materialData[attrs[1]][4];
        default:
            return -1;
        }
    }

    /**
     * Materials keep their flag in column 1, while weapons and armor use column 3; describe uses
     * armor flags 1, 2 and 4 to choose plain text over a stat list.
     */
    public final short getFlag(){
        switch(attrs[0]){
        case 0:
            return GameData.weaponData[attrs[1]][3];            
        case 1:
            return GameData.armorData[attrs[1]][3];                
        case 2:
            return GameData.materialData[attrs[1]][1];
        
        default:
            return -1;
        }
    }
    
    public final short getIconId(){
        switch(attrs[0]){
        case 0:
            return GameData.weaponData[attrs[1]][0];
            
        case 1:
            return GameData.armorData[attrs[1]][0];
                
        case 2:
            return GameData.materialData[attrs[1]][0];
        case 3:
            return 0;
        default:
            return -1;
        }
    }
    
    /**
     * Equality depends only on the resolved name, so two separate instances of one item match, and
     * so do items of different kinds whose names are equal.
     */
    public final boolean equals(Object obj){
        if(!(obj instanceof Equipment)){
            return false;
        }else{
            if(this==obj||getName().equals(((Equipment)obj).getName())){
                return true;
            }else{
                return false;
            }
        }
    }
    /**
     * 获得当前装备的穿戴需求等级(参数未使用)
     */
    public final short getRequiredLevel(int unused){
        // The required level comes from column 2 of every kind's table; the argument never affects
        // the result, and describe adds the mode surcharge on top.
        switch(attrs[0]){
        case 0:
            return GameData.weaponData[attrs[1]][2];            
        case 1:
            return GameData.armorData[attrs[1]][2];                
        case 2:
            return GameData.materialData[attrs[1]][2];
        
        default:
            return -1;
        }
    }
    
    /**
     * Only weapons return this instance's own array; armor and materials return the shared table
     * row, so writes through the result change that row for every item of that index.
     */
    public final  short[] getStats(){
        switch(attrs[0]){
        case 0:
            return stats;
            
        case 1:
            return GameData.armorStats[attrs[1]];
                
        case 2:
            return GameData.materialStats[attrs[1]];
        
        default:
            return null;
        }
    }

    /**
     * 根据物品类别和物品编号,生成新物品
     */
    public static Equipment create(short type,short index){
        Equipment instance=new Equipment();
        instance.attrs[0]=type;//0攻击武器 1防御武器
        instance.attrs[1]=index;
        // Packs kind above index, e.g. kind 1, index 5 gives 4096+5 = 4101; indexes must stay
        // below 4096 or they overlap the kind bits.
        instance.attrs[3]=(short)((type<<12)|index);
        // Kind 2 matches neither branch, so materials keep zero stats and level and limit slots of
        // 0.
        if(instance.attrs[0]==0){//攻击武器
            System.arraycopy(GameData.weaponStats[instance.attrs[1]],0,instance.stats,0,instance.stats.length);//当前攻击武器信息保存到stats
            instance.attrs[4]=1;//等级
            instance.attrs[5]=10;//限制等级
        }else if(instance.attrs[0]==1){//防具
            System.arraycopy(GameData.armorStats[instance.attrs[1]],0,instance.stats,0,instance.stats.length);
            instance.attrs[4]=1;
            instance.attrs[5]=6;
        }
        // Records the mode at creation so describe can add extraReqLevels[attrs[11]] to the
        // required level later, even after the player's mode changes; mode must be 0 or 1 to index
        // levelScales and extraReqLevels.
        instance.attrs[11]=(short)Game.players[0].mode;//记录生成时的模式
        // Only weapons are scaled: in mode 1 every slot except 7 is tripled, e.g. attack 20
        // becomes 60, and the compound assignment narrows back to short, so products above 32767
        // wrap negative.
        if(type==0){
            for(int r=instance.stats.length-1;r>=0;r--){
                if(r!=7){
                    instance.stats[r] *= levelScales[Game.players[0].mode];
                    }
            }
        }
        return instance;
    }
    
    public final short getId(){
        return attrs[3];
    }
    
    public static final boolean isSameName(Equipment a,Equipment b){
        return a.getName().equals(b.getName());
    }
    public static final Equipment[] createAll(byte index){
        // The result is sized exactly to the three ID lists of the group, and filled in the order
        // weapons, armor, materials, so the counter ends at NUM.
        final int NUM=GameData.weaponIdsByGroup[index].length+GameData.armorIdsByGroup[index].length+GameData.materialIdsByGroup[index].length;
        Equipment[] instances=new Equipment[NUM];
        int num=0;
        for(int i=0;i<GameData.weaponIdsByGroup[index].length;i++){
            instances[num++]=create((short)0,GameData.weaponIdsByGroup[index][i]);//攻击武器
        }
        for(int i=0;i<GameData.armorIdsByGroup[index].length;i++){
            instances[num++]=create((short)1,GameData.armorIdsByGroup[index][i]);//防具
        }
        for(int i=0;i<GameData.materialIdsByGroup[index].length;i++){
            instances[num++]=create((short)2,GameData.materialIdsByGroup[index][i]);//暴击矿石
        }
        return instances;
    }
    /**
     * @param multiline 为true时各项以"&"分隔
    */
    final String describe(boolean multiline) {
        StringBuffer text=new StringBuffer();
        switch(attrs[0]){
            case 0:
                if(multiline){
                    // Adds the surcharge for the mode stored at creation, e.g. a table level of 12
                    // created in mode 1 shows 12+30 = 42.
                    text.append("需要等级").append(getRequiredLevel(2)+extraReqLevels[attrs[11]]);
                        for(int q=0;q<stats.length;q++){
                            if(stats[q]!=0){
                                // Only nonzero stats are listed; positives get an explicit "+",
                                // while negatives already print their own "-".
                                text.append("&").append(statNames[q]).append(stats[q]>0?"+":"").append(stats[q]);
                                {
                                    // Slots 6, 8, 9 and 10 are the percentage stats in statNames,
                                    // so only they get a "%" suffix.
                                    if(q==6||q==8||q==9||q==10)text.append("%");
                                }
                            }
                        }
                        if(attrs[7]!=0){
                            text.append("&除移动速率外所有属性额外都加成了").append(attrs[7]).append("%");
                            {
                                // The effect detail needs the weapon's table flag to be 0 as well
                                // as a nonzero attrs[7]; otherwise only the bonus line appears.
                                if(GameData.weaponData[attrs[1]][3]==0){
                                    //特效类型: 0毒 1爆炸 2冰冻
                                    switch(attrs[8]){
                                    case 0:
                                        text.append("&附加毒效果,使敌人受到持续伤害,触发几率:")
                                        .append(attrs[7])
                                        .append("%")
                                        .append("&持续时间:")
                                        .append(attrs[9])
                                        .append("秒")
                                        .append("&每秒伤害:")
                                        .append(stats[4]*attrs[7]/100==0?1:stats[4]*attrs[7]/100);
                                        break;
                                    case 1:
                                        text.append("&附加爆炸效果,瞬间对敌人造成高额伤害,触发几率:")
                                        .append(attrs[7])
                                        .append("&造成").append(stats[4]<<1).append("点伤害.");
                                        break;
                                    case 2:
                                        text.append("&附加冰冻效果,一定几率使敌人冰冻,触发几率:")
                                            .append(attrs[7])
                                            .append("&持续时间:")
                                            .append(attrs[10])
                                            .append("秒")
                                            .append("&每秒伤害:")
                                            .append(stats[4]*attrs[7]/100);
                                        break;
                                    }
                                }
                            }
                        }
                }else{//单行描述
                    // The single-line form also starts with the name and the item level from
                    // attrs[4], and it separates items with two spaces instead of "&".
                    text.append(getName()).append("(等级").append(attrs[4]).append(")").append("  需要等级").append(getRequiredLevel(2)+extraReqLevels[attrs[11]]);
                        for(int q=0;q<stats.length;q++){
                            if(stats[q]!=0){
                                text.append("  ").append(statNames[q]).append(stats[q]>0?"+":"").append(stats[q]);//加成
                                {
                                    if(q==6||q==8||q==9||q==10)text.append("%");//百分比
                                }
                            }
                        }
                        if(attrs[7]!=0){
                            text.append("  除移动速率外所有属性额外都加成了").append(attrs[7]).append("%");
                            {
                                if(GameData.weaponData[attrs[1]][3]==0){
                                    switch(attrs[8]){
                                    case 0:
                                        text.append("  附加毒效果,使敌人受到持续伤害,触发几率:")
                                        .append(attrs[7])
                                        .append("%")
                                        .append("  持续时间:")
                                        .append(attrs[9])
                                        .append("秒")
                                        .append("  每秒伤害:")
                                        .append(stats[4]*attrs[7]/100==0?1:stats[4]*attrs[7]/100);
                                        break;
                                    case 1:
                                        text.append("  附加爆炸效果,瞬间对敌人造成高额伤害,触发几率:")
                                        .append(attrs[7])
                                        .append("  造成").append(stats[4]<<1).append("点伤害.");
                                        break;
                                    case 2:
                                        text.append("  附加冰冻效果,一定几率使敌人冰冻,触发几率:")
                                            .append(attrs[7])
                                            .append("  持续时间:")
                                            .append(attrs[10])
                                            .append("秒")
                                            .append("  每秒伤害:")
                                            .append(stats[4]*attrs[7]/100);
                                        break;
                                    }
                                }
                            }
                        }             
                }
            break;
            case 1:
                // Armor flags 1, 2 and 4 print only the name and the fixed description text; any
                // other flag lists stats.
                switch(getFlag()){
                case 1:
                case 2:
                case 4:
                    text.append(getName()).append("  ").append(getDescription());
                return text.toString();
                default:
                    // Armor stats are read from the table row, not from this instance's copy.
                    final int NUM_0=GameData.armorStats[attrs[1]].length;
                    text.append("  "+getName());
                    for(int q=0;q<NUM_0;q++){
                        if(GameData.armorStats[attrs[1]][q]!=0){
                            // Only the multiline form puts "&" before the two-space gap, so both
                            // forms keep the same spacing.
                            if(multiline)text.append("&");
                            text.append("  ");
                            text.append(statNames[q])
                            .append(GameData.armorStats[attrs[1]][q]>0?"+":"")
                            .append(GameData.armorStats[attrs[1]][q]);
                            {
                                if(q==6||q==8||q==9||q==10){
                                    text.append("%");
                                }                
                            }
                        }
                    }
                    // Both armor branches return here, so kind 1 never falls through into the
                    // default case.
                    return text.toString();        
               }
            
            default:
            break;
        }
        // Materials and unknown kinds reach here with nothing appended and return an empty string.
        return text.toString();    
    }
}
